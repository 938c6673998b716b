package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import util.Util;

public class SystemInfo
{
    /**
     * Each flag's bit index equals the index of its name in saOptions. The keyed write and read
     * use that array to name the bits of iOptions, so a new flag takes the next bit and its name
     * is appended at the same index.
     */
    public static final int boSelfRegister = 1 << 0;
    public static final int boLogInAndOut = 1 << 1;
    public static final int boVoiceprintsEnabled = 1 << 2;
    public static final int boAutoRecordVoiceprints = 1 << 3;
    public static final int boDictation = 1 << 4;
    public static final int boBlockVMIInDND = 1 << 5;
    public static final int boBlockNonUrgentVMIInDND = 1 << 6;
    public static final int boVMPEnabled = 1 << 7;
    public static final int boClientConfigPassword = 1 << 8;
    public static final int boAutoClientConfig = 1 << 9;
    public static final int boEntityPromptsTrimmed = 1 << 10;
    /**
     * 1 << 1 | 1 << 10 = 2 + 1024 = 1026.
     */
    public static final int boDefault = boLogInAndOut | boEntityPromptsTrimmed;

    //****** SYSTEM OPTIONS ********/
    // Option names, one per bit of iOptions, in bit order.
    public static final String[] saOptions = {
                    "Self Register",
                    "Badge Log In",
                    "Voice Prints Enabled",
                    "Auto Record Voice Prints",
                    "Dictation Enabled",
    				"Block all VMI Messages in DND",
    				"Block non-urgent VMI Messages in DND",
                    "VMP Enabled",
                    "Client Config Password Required",
                    "Auto Client Config Enabled",
                    "Entity Prompts Trimmed"
    				};

    private static final int cDefaultDaysToKeepMessages = 7;
    
    //----------------------------------------------------------------------------

    public static SystemInfo si;			// global reference for convenience

    public int iMajorVersion;		// major version number of this object
    public int iMinorVersion;		// minor version number of this object
    public int iRevision;			// revision number of this object
    public long iTime;					// change time of this object
    public int iOptions;					// system options (SystemOptions)
    public  String sAdminPassword;		// password of administrator
    public  String sCompany;				// name of company to which system is licensed
    public int cDaysToKeepMessages;		// number of days to keep voice mail messages

    public int cMaxMessageLength;		// maximum length of voice mail messages
    public long iTimeToSweep;			// time of day at which to sweep old messages
    public int cAutoLogoutPeriod;			// number of days of inactivity after which to automatically log out user

    public MailInfo mi;
    public UserInfo uiDefault;
    public OverrideInfo oi;
    public BackupInfo bi;
    public LoggingInfo li;
    public DepartmentInfo di;
    public SiteInfo siDefault;
    public FrequentDeptInfo fdi;
    public ClusterInfo ci;
    public ReportInfo ri;
    public DeviceInfo dei;
    public AutoLogoutInfo ali;
    public ApplicationInfo ai;

    public String sLocale;			// locale of the PROMPTS
    public ADInfo adi;				// Active Directory settings

    // Creates a SystemInfo object with default values taken from the server configuration.
    public SystemInfo(ServerConfig sc, LocaleMan lm)
    {
        // New objects carry the running build's version, so compareVersion on a fresh object
        // compares against that build.
        iMajorVersion = Version.getMajor();
        iMinorVersion = Version.getMinor();
        iRevision = Version.getRevision();
        // 0 means the object has not been stamped. updateTimeStamps sets the real time.
        iTime = 0;
        iOptions = sc.getSystemOptions();
        sAdminPassword = sc.getAdminPassword();
        // An empty string rather than null keeps writeUTF in write(ProtocolDataOutputStream) from
        // failing on this field.
        sCompany = "";
        cDaysToKeepMessages = sc.getDaysToKeepMessages(cDefaultDaysToKeepMessages);
        cMaxMessageLength = sc.getMaxMessageLength();
        iTimeToSweep = sc.getTimeToSweep();
        cAutoLogoutPeriod = sc.getAutoLogoutPeriod();
        mi = new MailInfo(sc);
        uiDefault = new UserInfo(sc, lm);
        oi = new OverrideInfo(sc, lm);
        bi = new BackupInfo(sc);
        li = new LoggingInfo(sc);
        di = new DepartmentInfo(sc);
        siDefault = new SiteInfo(sc);
        fdi = new FrequentDeptInfo(sc);
        ci = new ClusterInfo(sc);
        ri = new ReportInfo(sc);
        dei = new DeviceInfo(sc);
        ali = new AutoLogoutInfo(sc);
        ai = new ApplicationInfo(sc);
        sLocale = lm.getPrimaryLocale();
        // Unlike its siblings, Active Directory settings start empty and are not taken from the
        // server configuration.
        adi = new ADInfo();
    }

    // Makes a deep copy of the given object, but does NOT give a new time stamp.
    public SystemInfo(SystemInfo si)
    {
        iMajorVersion = si.iMajorVersion;
        iMinorVersion = si.iMinorVersion;
        iRevision = si.iRevision;
        // The time stamp is kept as it is. Only updateTimeStamps gives a new one.
        iTime = si.iTime;
        iOptions = si.iOptions;
        sAdminPassword = si.sAdminPassword;
        sCompany = si.sCompany;
        cDaysToKeepMessages = si.cDaysToKeepMessages;
        cMaxMessageLength = si.cMaxMessageLength;
        iTimeToSweep = si.iTimeToSweep;
        cAutoLogoutPeriod = si.cAutoLogoutPeriod;
        // Every sub-object is copied through its own copy(), so none may be null. An instance made
        // by the no-arg constructor and not yet filled by a read would throw NullPointerException
        // here.
        mi = si.mi.copy();
        uiDefault = si.uiDefault.copy();
        oi = si.oi.copy();
        bi = si.bi.copy();
        li = si.li.copy();
        di = si.di.copy();
        siDefault = si.siDefault.copy();
        fdi = si.fdi.copy();
        ci = si.ci.copy();
        ri = si.ri.copy();
        dei = si.dei.copy();
        ali = si.ali.copy();
        ai = si.ai.copy();
        sLocale = si.sLocale;
        adi = si.adi.copy();
    }

    // Used for reading from a stream.
    public SystemInfo()
    {
    }

    //-----------------------------------------------------------------------------
    // compareVersion - compare two sets of version numbers together.
    //-----------------------------------------------------------------------------
    public int compareVersion(int iMajorVersion, int iMinorVersion,
            int iRevision)
    {
        int iCompare;

        // Each assignment keeps the last comparison made, so the first level that differs decides
        // the result. Example: this = 5.2.1 and the argument = 5.3.0 gives major 0, then minor -1,
        // so the method returns -1.
        if ((iCompare = compare(this.iMajorVersion, iMajorVersion)) == 0
                && (iCompare = compare(this.iMinorVersion, iMinorVersion)) == 0
                && (iCompare = compare(this.iRevision, iRevision)) == 0)
        {
            return 0;
        }

        return iCompare;
    }

    //-----------------------------------------------------------------------------
    // compare - compares two numbers.
    //-----------------------------------------------------------------------------
    private int compare(int i, int j)
    {
        // Only the sign is returned. Subtracting the two values instead could overflow, for
        // example Integer.MIN_VALUE - 1.
        if (i < j)
        {
            return -1;
        }
        else if (j < i)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    //-----------------------------------------------------------------------------
    // getDefaultUserInfo - return a copy of the default user information.
    //-----------------------------------------------------------------------------
    public UserInfo getDefaultUserInfo()
    {
        // This returns a copy, so callers can edit it without changing the system's default user.
        return uiDefault.copy();
    }

    //-----------------------------------------------------------------------------
    // getDefaultSiteInfo - return a copy of the default site information.
    //-----------------------------------------------------------------------------
    public SiteInfo getDefaultSiteInfo()
    {
        // This returns a copy, so callers can edit it without changing the system's default site.
        return siDefault.copy();
    }

    //-----------------------------------------------------------------------------
    // getSyvarioHome - get the home directory (typically drive:/syvario).
    //-----------------------------------------------------------------------------
    public static String getSyvarioHome()
    {
        return ServerConfig.getSyvarioHome();
    }

    /**
     * This is static and rooted at the server directory, so it does not depend on any instance.
     */
    public static String getTrimEntityPromptsFileName()
    {
        return getServerDir() + "/trimentityprompts.bat";
    }

    //-----------------------------------------------------------------------
    // copy - return a deep copy of this object, keeping its time stamp.
    //-----------------------------------------------------------------------
    public SystemInfo copy()
    {
        return new SystemInfo(this);
    }

    //-----------------------------------------------------------------------------
    // getDataDir - get the data directory (typically drive:/syvario/data).
    //-----------------------------------------------------------------------------
    public String getDataDir()
    {
        // Data paths are built from the data drive, while getTempDir, getLicenseDir and the system
        // prompts are built from the home directory. The two roots can differ.
        return ServerConfig.getSyvarioDataDrive() + "/syvario/data";
    }
    
    public static String getSyvarioDrive() 
    {
    	return ServerConfig.getSyvarioDataDrive();
    }

    //-----------------------------------------------------------------------------
    // getVMessageDir - get the voice message directory (typically
    // xxx:/syvario/data/messages).
    //-----------------------------------------------------------------------------
    public String getVMessageDir()
    {
        return getDataDir() + "/messages";
    }

    //-----------------------------------------------------------------------------
    // getDictationDir - get the dictation directory (typically
    // xxx:/syvario/data/dictation).
    //-----------------------------------------------------------------------------
    public String getDictationDir()
    {
        return getDataDir() + "/dictation";
    }

    public String getNotesDir()
    {
        return getDataDir() + "/notes";
    }

    //-----------------------------------------------------------------------------
    // getLicenseDir - get the license directory (typically drive:/syvario).
    //-----------------------------------------------------------------------------
    public String getLicenseDir()
    {
        return getSyvarioHome();
    }

    //-----------------------------------------------------------------------------
    // getTempDir - get the temporary directory (typically drive:/syvario/temp)
    //-----------------------------------------------------------------------------
    public String getTempDir()
    {
        return getSyvarioHome() + "/temp";
    }

    //-----------------------------------------------------------------------------
    // getPromptsDir - get the prompts directory (typically
    // xxx:/syvario/data/prompts).
    //-----------------------------------------------------------------------------
    public String getPromptsDir()
    {
        return getDataDir() + "/prompts";
    }

    /**
     * getVoiceprintsDir - get the voiceprint directory (typically
     * xxx:/syvario/data/voiceprints).
     */
    public String getVoiceprintsDir()
    {
        return getDataDir() + "/voiceprints";
    }

    //--------------------------------------------------------------------------------------------------
    // getEnrollmentsDir - get the enrollments directory (typically drive:/syvario/data/enrollments).
    //--------------------------------------------------------------------------------------------------
    public String getEnrollmentsDir()
    {
        return getDataDir() + "/enrollments";
    }

    //--------------------------------------------------------------------------------------------------
    // getUnloadDir - get the unload dir (typically drive:/syvario/data/unload)
    //--------------------------------------------------------------------------------------------------
    public String getUnloadDir()
    {
        return getDataDir() + "/unload";
    }

    /**
     * getApplicationsDir - get the base "applications" directory.
     * @return the base directory under which application files are stored.
     */
    public String getApplicationsDir()
    {
        return getDataDir() + "/applications";
    }

    /**
     * getApplicationDir - get the "applications" directory for the specified application name.
     * @param sAppName Name of the application we're interested in.
     * @return the path to the directory where files for this application will be stored.
     */
    public String getApplicationDir(String sAppName)
    {
        // The name is appended as given, with no separator or character checks.
        return getApplicationsDir() + "/" + sAppName;
    }

    //-----------------------------------------------------------------------------
    // getBadgeCertificatesDir - get the directory containing the badge
    // certificates.
    //-----------------------------------------------------------------------------
    public String getBadgeCertificatesDir()
    {
            return getSyvarioHome() +"/config/gen2/badge/res/certificates";
    }

    /**
     * getBackupDir - get the backup directory (typically
     * xxx:/syvario/backup).
     */
    public String getBackupDir()
    {
        // Backup is rooted on the data drive but sits beside the data directory, not inside it.
        return ServerConfig.getSyvarioDataDrive() + "/syvario/backup";
    }

    /**
     * getDataLoadDir - get the dataload directory (typically
     * xxx:/syvario/dataload).
     */
    public String getDataLoadDir()
    {
        return getSyvarioHome() + "/dataload";
    }

    //-----------------------------------------------------------------------------
    // getSystemPromptsDir - get the system prompts directory (typically
    // xxx:/syvario/prompts).
    //-----------------------------------------------------------------------------
    public static String getSystemPromptsDir()
    {
        return getSyvarioHome() + "/prompts";
    }

    /**
     * getSystemPromptsDir - get the given subdirectory of the system prompts
     * directory (typically xxx:/syvario/prompts/subdir).
     */
    public String getSystemPromptsDir(String sSubdir)
    {
        return getSystemPromptsDir() + "/" + sSubdir;
    }

    //-----------------------------------------------------------------------------
    // getServerDir - get the server directory (typically
    // drive:/syvario/server).
    //-----------------------------------------------------------------------------
    public static String getServerDir()
    {
        return getSyvarioDrive() + "/syvario/server";
    }

    //-----------------------------------------------------------------------------
    // getSystemGrammarsDir - get the system grammars directory (typically
    // drive:/syvario/server/grammars).
    //-----------------------------------------------------------------------------
    public static String getSystemGrammarsDir()
    {
        return getSyvarioDrive() + "/syvario/server/grammars";
    }

    /**
     * getCustomLexiconsDir - get the custom lexicons directory (typically
     * drive:/syvario/server/grammars/custom).
     */
    public static String getCustomLexiconsDir() {
      return getSyvarioDrive() + "/syvario/server/grammars/custom";
    }

    //-----------------------------------------------------------------------------
    // getNamesGrammarsDir - get the names grammars directory (typically
    // drive:/syvario/server/grammars/names).
    //-----------------------------------------------------------------------------
    public static String getNamesGrammarsDir()
    {
        return getSyvarioDrive() + "/syvario/server/grammars/names";
    }

    //-----------------------------------------------------------------------------
    // getCommonPromptsDir - get the common prompts directory (typically
    // drive:/syvario/prompts/common).
    //-----------------------------------------------------------------------------
    public String getCommonPromptsDir()
    {
        // Common prompts sit under the system prompts directory from the home directory, not under
        // the data prompts directory.
        return getSystemPromptsDir("common");
    }

    //-----------------------------------------------------------------------------
    // getCustomPromptsDir - get the custom prompts directory (typically
    // xxx:/syvario/data/prompts/custom).
    //-----------------------------------------------------------------------------
    public String getCustomPromptsDir()
    {
        return getDataDir() + "/prompts/custom";
    }

    /**
     * getCustomBadgeDir - Used to store resource/db files for custom badge application
     */
    public String getCustomBadgeDir()
    {
            // This path ends with a separator, unlike the other directory getters, so callers
            // append names without a leading slash.
            return getSyvarioDrive() + "/syvario/config/custom/";
    }

    //-----------------------------------------------------------------------------
    // getRingTonesDir - get the ring tones directory (typically
    // drive:/syvario/ringtones).
    //-----------------------------------------------------------------------------
    public static String getRingTonesDir()
    {
        return getSyvarioHome() + "/ringtones";
    }

    //-----------------------------------------------------------------------------
    // getDefaultPersona - get the default Genie persona.
    //-----------------------------------------------------------------------------
    public String getDefaultPersona(LocaleMan lm)
    {
        // NOTE: we don't want this to return null because getPromptFileName()
        // would then generate invalid path names. So, we do a sanity check on name:

        return lm.checkPersona(uiDefault.o.sGeniePersona);
    }

    //-----------------------------------------------------------------------------
    // getPersonaIntroductionFileName - get the appropriate persona introduction filename.
    //-----------------------------------------------------------------------------
    public String getPersonaIntroductionFileName(String sPersona)
    {
        return getPromptFileName(sPersona, "P.persona_introduction");
    }

    //-----------------------------------------------------------------------------
    // getGenieEarconFileName - get the appropriate Genie Earcon filename.
    //-----------------------------------------------------------------------------
    public String getGenieEarconFileName(String sPersona)
    {
        return getPromptFileName(sPersona, "P.genie_earcon");
    }

    //-----------------------------------------------------------------------------
    // getGenieFileName - get the appropriate Genie filename, depending on the given
    // persona.
    //-----------------------------------------------------------------------------
    public String getGenieFileName(String sPersona)
    {
        return getPromptFileName(sPersona, "P.genie");
    }

    //-----------------------------------------------------------------------------
    // getPromptFileName - return a string representing the complete path of the
    // prompt corresponding to the given persona and filename. (Ignoring its
    // leading two bytes.) For example, if sPersona is "Tuesday" and sPrompt is
    // "P.genie", the returned value would be "/prompts/Tuesday/genie.wav".
    //-----------------------------------------------------------------------------
    private String getPromptFileName(String sPersona, String sPrompt)
    {
        // substring(2) needs at least two characters, or it throws
        // StringIndexOutOfBoundsException. sPersona is inserted unchecked, which is why
        // getDefaultPersona passes its name through checkPersona.
        return "/prompts/" + sPersona + "/" + sPrompt.substring(2) + ".wav";
    }

    //-----------------------------------------------------------------------------
    // getDefaultRingTone - get the default system ringtone.
    //-----------------------------------------------------------------------------
    public String getDefaultRingTone()
    {
        return uiDefault.o.sRingTone;
    }

    //-----------------------------------------------------------------------------
    // getRingToneFileName - get the appropriate ring tone filename.
    //-----------------------------------------------------------------------------
    public String getRingToneFileName(String sRingTone)
    {
        // The name is appended as given, and ".wav" is always added.
        return "/ringtones/" + sRingTone + ".wav";
    }

    //-----------------------------------------------------------------------------
    // getPromptPath - return an array of strings, giving the directory
    // hierarchy to use when looking for prompts.
    //-----------------------------------------------------------------------------
    public String[] getPromptPath(String sPersona)
    {
        // The array size must equal the number of entries assigned below. Custom prompts come
        // first and the persona's system prompts come second, ahead of the common and data
        // directories.
        String[] sPromptPath = new String[9];
        sPromptPath[0] = getCustomPromptsDir();
        sPromptPath[1] = getSystemPromptsDir(sPersona);
        sPromptPath[2] = getCommonPromptsDir();
        sPromptPath[3] = getPromptsDir();
        sPromptPath[4] = getVMessageDir();
        sPromptPath[5] = getRingTonesDir();
        sPromptPath[6] = getTempDir();
        sPromptPath[7] = getDictationDir();
        sPromptPath[8] = getNotesDir();
        return sPromptPath;
    }

    //-----------------------------------------------------------------------------
    // getDefaultPromptPath - return an array of strings, giving the directory
    // hierarchy to use when looking for prompts, using the default persona.
    //-----------------------------------------------------------------------------
    public String[] getDefaultPromptPath(LocaleMan lm)
    {
        return getPromptPath(getDefaultPersona(lm));
    }

    //-----------------------------------------------------------------------------
    // hasOptions - return true iff this system has all the options given by the
    // given mask.
    //-----------------------------------------------------------------------------
    public boolean hasOptions(long iMask)
    {
        // iOptions widens to long here. A mask with any bit above 31 always returns false, and a
        // mask of 0 always returns true. Example: iOptions = boDefault (1026) and mask =
        // boSelfRegister | boLogInAndOut (3) gives 1026 & 3 = 2, which is not 3, so the result is
        // false.
        return (iOptions & iMask) == iMask;
    }

    //-----------------------------------------------------------------------------
    // setOptions - set or clear the options given by the given mask.
    //-----------------------------------------------------------------------------
    public void setOptions(long iMask, boolean bSet)
    {
        // A compound assignment narrows the long result back to int. Mask bits above 31 are
        // dropped when setting and ignored when clearing.
        if (bSet)
            iOptions |= iMask;
        else
            iOptions &= ~iMask;
    }

    //-----------------------------------------------------------------------------
    // updateTimeStamps - give new time stamps to this object and its component
    // objects.
    //-----------------------------------------------------------------------------
    public void updateTimeStamps()
    {
        // The time must be set before oi.updateTimeStamps, because that call copies si.iTime into
        // the override times and the default user's options. Reversing the two lines would stamp
        // them with the previous time.
        iTime = System.currentTimeMillis();
        oi.updateTimeStamps(this);
    }

    //-----------------------------------------------------------------------------
    // write - write this object to the given output stream.
    //-----------------------------------------------------------------------------
    public void write(ProtocolDataOutputStream s) throws IOException
    {
        // The binary layout is purely positional, with no keys or lengths. Every field here must
        // be read in exactly this order by read(ProtocolDataInputStream). A new field must be
        // added to both methods, in the same place and under the same peerCompatibility test.
        s.writeInt(iMajorVersion);
        s.writeInt(iMinorVersion);
        s.writeInt(iRevision);
        s.writeLong(iTime);
        s.writeInt(iOptions);
        s.writeUTF(sAdminPassword);
        s.writeUTF(sCompany);
        s.writeInt(cDaysToKeepMessages);
        s.writeInt(cMaxMessageLength);
        s.writeLong(iTimeToSweep);
        s.writeInt(cAutoLogoutPeriod);
        mi.write(s);
        uiDefault.write(s);
        oi.write(s);
        bi.write(s);
        li.write(s);
        di.write(s);
        siDefault.write(s);
        fdi.write(s);
        ci.write(s);
        ri.write(s);
        dei.write(s);
        ali.write(s);
        ai.write(s);
        // Peers older than ControlStream.V7 still expect four values at this point: a boolean, an
        // int and two strings. They get false, 0, "" and "". read(ProtocolDataInputStream)
        // consumes the same four at the same point, so both sides must keep the same V7 test and
        // the same order.
        if ( !s.peerCompatibility(ControlStream.V7) )
        {
            s.writeBoolean(false);
            s.writeInt(0);
            s.writeUTF("");
            s.writeUTF("");
        }
        // The locale follows any V7 placeholders and comes before the Active Directory block, in
        // the same position as in read(ProtocolDataInputStream).
        s.writeUTF(sLocale);
        // The Active Directory block is sent only to peers at ControlStream.V1 or above. The read
        // at the end of read(ProtocolDataInputStream) uses the same test, so the last bytes of the
        // record depend on the peer.
        if (s.peerCompatibility(ControlStream.V1))
        	adi.write(s);
    }

    //-----------------------------------------------------------------------------
    // read - read in a new SystemInfo object from the given input stream and
    // return it.
    //-----------------------------------------------------------------------------
    public static SystemInfo read(ProtocolDataInputStream s) throws IOException
    {
        // The reads mirror write(ProtocolDataOutputStream) step by step. Reordering either side
        // shifts every later value, and the error surfaces as wrong data or an IOException further
        // on.
        SystemInfo si = new SystemInfo();
        si.iMajorVersion = s.readInt();
        si.iMinorVersion = s.readInt();
        si.iRevision = s.readInt();
        si.iTime = s.readLong();
        si.iOptions = s.readInt();
        si.sAdminPassword = s.readUTF();
        si.sCompany = s.readUTF();
        si.cDaysToKeepMessages = s.readInt();
        si.cMaxMessageLength = s.readInt();
        si.iTimeToSweep = s.readLong();
        si.cAutoLogoutPeriod = s.readInt();
        si.mi = MailInfo.read(s);
        si.uiDefault = UserInfo.read(s);
        si.oi = OverrideInfo.read(s);
        si.bi = BackupInfo.read(s);
        si.li = LoggingInfo.read(s);
        si.di = DepartmentInfo.read(s);
        si.siDefault = SiteInfo.read(s);
        si.fdi = FrequentDeptInfo.read(s);
        si.ci = ClusterInfo.read(s);
        si.ri = ReportInfo.read(s);
        si.dei = DeviceInfo.read(s);
        si.ali = AutoLogoutInfo.read(s);
        si.ai = ApplicationInfo.read(s);
        if ( !s.peerCompatibility(ControlStream.V7) )
        {
            s.readBoolean();
            s.readInt();
            s.readUTF();
            s.readUTF();
        }
        si.sLocale = s.readUTF();
        // adi is filled even when the peer sends none, because copy() and both write methods call
        // into adi without a null check. A peer below ControlStream.V1 therefore yields an empty
        // ADInfo rather than null.
        si.adi = new ADInfo();
        if (s.peerCompatibility(ControlStream.V1))
        	si.adi = ADInfo.read(s);
        return si;
    }

    //-----------------------------------------------------------------------------
    // write - write this object, under the given XML key, to the given stream.
    //-----------------------------------------------------------------------------
    public void write(VSDataOutputStream s, String sKey)
    {
        // The set wrapper must be matched by read(VSDataInputStream, String, SystemInfo), which
        // returns a copy of the default when this set is absent.
        s.writeSet(sKey);
        write(s);
        s.endWriteSet();
    }

    //-----------------------------------------------------------------------------
    // write - write this object, anonymously, to the given stream.
    //-----------------------------------------------------------------------------
    public void write(VSDataOutputStream s)
    {
        // The keyed output records the running build's version numbers, not iMajorVersion,
        // iMinorVersion and iRevision. read(VSDataInputStream, SystemInfo) loads those keys into
        // the fields. Product Build is written but not read back.
        s.write("Product Major Version", Version.getMajor());
        s.write("Product Minor Version", Version.getMinor());
        s.write("Product Revision", Version.getRevision());
        s.write("Product Build", Version.getBuild());

        s.write("Time Last Update", iTime);
        // iOptions is stored as named bits using saOptions. read(VSDataInputStream, SystemInfo)
        // uses the same array, so renaming or reordering an entry changes which saved flag maps to
        // which bit.
        s.write(saOptions, iOptions);
        // The password goes through writeFingerPrint under "Admin Password". The keyed read passes
        // both "Encrypted Admin Password" and "Admin Password" to readFingerPrint, so renaming
        // this key needs a matching change there.
        s.writeFingerPrint("Admin Password", sAdminPassword);
        s.write("Company", sCompany);
        s.write("Days To Keep Messages", cDaysToKeepMessages);
        s.write("Max Message Length", cMaxMessageLength);
        s.write("Time To Sweep", iTimeToSweep);
        s.write("Auto Logout Period", cAutoLogoutPeriod);
        s.write("Locale", sLocale);

        oi.write(s, "Override Info");
        mi.write(s, "Mail Info");
        bi.write(s, "Backup Info");
        li.write(s, "Logging Info");
        di.write(s, "Department Info");
        fdi.write(s, "Frequent Dept Info");
        ci.write(s, "Cluster Info");
        ri.write(s, "Report Server Info");
        dei.write(s, "Device Info");
        ali.write(s, "Auto Logout Info");
        ai.write(s, "Application Info");
        uiDefault.write(s, "Default User");
        siDefault.write(s, "Default Site");
        adi.write(s, "Active Directory Info");
    }

    //-----------------------------------------------------------------------------
    // read - read a new SystemInfo object from the given stream.
    //-----------------------------------------------------------------------------
    public static SystemInfo read(VSDataInputStream s, String sKey, SystemInfo siDefault)
            throws DLException
    {
        // A missing set yields a copy of the default, never the default itself, so later edits to
        // the result cannot change siDefault.
        if (!s.readSet(sKey))
            return siDefault.copy();
        SystemInfo si = read(s, siDefault);
        s.endReadSet();
        return si;
    }

    //-----------------------------------------------------------------------------
    // read - read an anonymous SystemInfo object from the given stream.
    //-----------------------------------------------------------------------------
    public static SystemInfo read(VSDataInputStream s, SystemInfo siDefault)
            throws DLException
    {
        // Each key falls back to the matching field of siDefault when it is absent, so a partial
        // set still gives a fully populated object.
        SystemInfo si = new SystemInfo();
        si.iMajorVersion = s.read("Product Major Version", siDefault.iMajorVersion);
        si.iMinorVersion = s.read("Product Minor Version", siDefault.iMinorVersion);
        si.iRevision = s.read("Product Revision", siDefault.iRevision);
        si.iTime = s.read("Time Last Update", siDefault.iTime);
        si.iOptions = s.read(saOptions, siDefault.iOptions);
        si.sAdminPassword = s.readFingerPrint("Encrypted Admin Password", "Admin Password", siDefault.sAdminPassword);
        si.sCompany = s.read("Company", siDefault.sCompany);
        si.cDaysToKeepMessages = s.read("Days To Keep Messages", siDefault.cDaysToKeepMessages);
        si.cMaxMessageLength = s.read("Max Message Length", siDefault.cMaxMessageLength);
        si.iTimeToSweep = s.read("Time To Sweep", siDefault.iTimeToSweep);
        si.cAutoLogoutPeriod = s.read("Auto Logout Period", siDefault.cAutoLogoutPeriod);
        si.sLocale = s.read("Locale", siDefault.sLocale);
        si.oi = OverrideInfo.read(s, "Override Info", siDefault.oi);
        si.mi = MailInfo.read(s, "Mail Info", siDefault.mi);
        si.bi = BackupInfo.read(s, "Backup Info", siDefault.bi);
        si.li = LoggingInfo.read(s, "Logging Info", siDefault.li);
        si.di = DepartmentInfo.read(s, "Department Info", siDefault.di);
        si.fdi = FrequentDeptInfo.read(s, "Frequent Dept Info", siDefault.fdi);
        si.ci = ClusterInfo.read(s, "Cluster Info", siDefault.ci);
        si.ri = ReportInfo.read(s, "Report Server Info", siDefault.ri);
        si.dei = DeviceInfo.read(s, "Device Info", siDefault.dei);
        si.ali = AutoLogoutInfo.read(s, "Auto Logout Info", siDefault.ali);
        si.ai = ApplicationInfo.read(s, "Application Info", siDefault.ai);
        si.uiDefault = UserInfo.readDefault(s, "Default User", siDefault.uiDefault);
        si.siDefault = SiteInfo.readDefault(s, "Default Site", siDefault.siDefault);
        si.adi = ADInfo.read(s, "Active Directory Info", siDefault.adi);
        return si;
    }

    //******************************************** OVERRIDE INFO *****************************************************************

    public static class OverrideInfo
    {
        public int iOverridden;
        public long iTimes[];
        public int iOptions;
        public String sRingTone;		// user's current ring tone
        public String sGeniePersona;		// user's current Genie persona

        //-----------------------------------------------------------------------
        // OverrideInfo - construct a new OverrideInfo object from the given
        // details.
        //-----------------------------------------------------------------------
        public OverrideInfo(int iOverridden, long iTimes[], int iOptions, String sRingTone, String sGeniePersona)
        {
            this.iOverridden = iOverridden;
            // The array is stored by reference. The caller must not keep changing it, because
            // updateTimeStamps writes into it.
            this.iTimes = iTimes;
            this.iOptions = iOptions;
            this.sRingTone = sRingTone;
            this.sGeniePersona = sGeniePersona;
        }

        //-----------------------------------------------------------------------
        // OverrideInfo - construct a new system OverrideInfo object from the
        // server configuration.
        //-----------------------------------------------------------------------
        public OverrideInfo(ServerConfig sc, LocaleMan lm)
        {
            // The system's overrides start from the same defaults as a user's options, taken from
            // this configuration and locale manager.
            UserInfo.Options oDefault = new UserInfo.Options(sc, lm);

            this.iOverridden = sc.getOptionsOverride();
            // There is one time slot per override name, all 0 until updateTimeStamps runs.
            iTimes = new long[UserInfo.Options.saOverrides.length];
            iOptions = oDefault.iOptions;
            sRingTone = oDefault.sRingTone;
            sGeniePersona = oDefault.sGeniePersona;
        }

        //-----------------------------------------------------------------------
        // OverrideInfo - construct a deep copy of the given OverrideInfo object.
        // (Doesn't give a new time stamp, though.)
        //-----------------------------------------------------------------------
        public OverrideInfo(OverrideInfo oi)
        {
            iOverridden = oi.iOverridden;
            iTimes = Util.copyLongArray(oi.iTimes);
            iOptions = oi.iOptions;
            sRingTone = oi.sRingTone; // by ref. should be ok
            sGeniePersona = oi.sGeniePersona;
        }

        //-----------------------------------------------------------------------
        // OverrideInfo - construct an empty OverrideInfo object.
        //-----------------------------------------------------------------------
        public OverrideInfo()
        {
        }

        //-----------------------------------------------------------------------
        // copy - return a deep copy of this object. (Doesn't give a new time
        // stamp, though.)
        //-----------------------------------------------------------------------
        public OverrideInfo copy()
        {
            return new OverrideInfo(this);
        }

        //-----------------------------------------------------------------------
        // updateTimeStamps - give new time stamps to the applicable parts of this
        // object.
        //-----------------------------------------------------------------------
        public void updateTimeStamps(SystemInfo si)
        {
            UserInfo.Options o = si.uiDefault.o;

            // Only indexes flagged in iOverridden are touched. Each one gets this object's time
            // stamp, then takes the default user's current value for that index. The loop bound is
            // iTimes.length, not the override count. For an object read from a stream, that length
            // is whatever the stream held.
            for (int i = 0; i < iTimes.length; ++i)
                if (isOverridden(i))
                {
                    iTimes[i] = si.iTime;
                    // Two indexes hold strings rather than option bits, so they are copied by
                    // value. Every other overridden index is copied as a single bit of
                    // UserInfo.Options into iOptions.
                    switch (i)
                    {
                        case 28:	// ring tone
                            sRingTone = o.sRingTone;
                            break;
                        case 29:	// Genie persona
                            sGeniePersona = o.sGeniePersona;
                            break;
                        default:
                            setOption(i, o.hasOption(i));
                    }
                }
            // The default user's options get the same stamp as the overrides, even when no index
            // is overridden.
            o.iTime = si.iTime;
        }

        //-----------------------------------------------------------------------
        // isOverridden - return true iff the given option is overridden.
        //-----------------------------------------------------------------------
        public boolean isOverridden(int iOption)
        {
            // Java masks an int shift count to five bits, so 1 << 32 equals 1 << 0. Option indexes
            // must stay in 0..31, or they alias a lower bit.
            return (iOverridden & (1 << iOption)) != 0;
        }

        //-----------------------------------------------------------------------
        // areOverridden - return true iff ALL the options specified by the given
        // mask are overridden.
        //-----------------------------------------------------------------------
        public boolean areOverridden(int iMask)
        {
            return (iOverridden & iMask) == iMask;
        }

        //-----------------------------------------------------------------------
        // hasOption - return true if the given option is set.
        //-----------------------------------------------------------------------
        public boolean hasOption(int iOption)
        {
            return (iOptions & (1 << iOption)) != 0;
        }

        //-----------------------------------------------------------------------
        // hasOptions - return true iff ALL the options specified by the given
        // mask are set.
        //-----------------------------------------------------------------------
        public boolean hasOptions(int iMask)
        {
            return (iOptions & iMask) == iMask;
        }

        //-----------------------------------------------------------------------
        // setOption - set or clear the given option.
        //-----------------------------------------------------------------------
        public void setOption(int iOption, boolean bSet)
        {
            if (bSet)
                iOptions |= (1 << iOption);
            else
                iOptions &= ~(1 << iOption);
        }

        //********************************** ANONYMOUS I/O ***********************************************************************
        //-----------------------------------------------------------------------------
        //  write - write this object to the given data stream.
        //-----------------------------------------------------------------------------
        public void write(DataOutputStream s) throws IOException
        {
            s.writeInt(iOverridden);
            Util.writeLongArray(s, iTimes);
            s.writeInt(iOptions);
            s.writeUTF(sRingTone);
            s.writeUTF(sGeniePersona);
        }

        //-----------------------------------------------------------------------------
        // read - read a new overrideInfo object from the given input stream and
        // return it. This is an anonymous read.
        //-----------------------------------------------------------------------------
        public static OverrideInfo read(DataInputStream s) throws IOException
        {
            int iOverridden = s.readInt();
            long iTimes[] = Util.readLongArray(s);
            int iOptions = s.readInt();
            String sRingTone = s.readUTF();
            String sGeniePersona = s.readUTF();
            return new OverrideInfo(iOverridden, iTimes, iOptions, sRingTone, sGeniePersona);
        }

        //**************************************** XML I/O ***********************************************************************

        //-----------------------------------------------------------------------------
        //  write - write this object, under the given XML key, to the given stream.
        //-----------------------------------------------------------------------------
        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            // iOverridden and iOptions are written as named bits using
            // UserInfo.Options.saOverrides and saOptions. The read below uses the same arrays, so
            // their order fixes the meaning of each stored bit.
            s.write(UserInfo.Options.saOverrides, iOverridden);
            s.write("Override Times", UserInfo.Options.saOverrides, iTimes);
            s.write(UserInfo.Options.saOptions, iOptions);
            s.write("Ring Tone", sRingTone);
            s.write("Genie Persona", sGeniePersona);
            s.endWriteSet();
        }

        //-----------------------------------------------------------------------------
        // read - read an OverrideInfo object from the given stream.
        //-----------------------------------------------------------------------------
        public static OverrideInfo read(VSDataInputStream s, String sKey, OverrideInfo oiDefault)
                throws DLException
        {
            if (!s.readSet(sKey))
                return oiDefault.copy();

            // Each value falls back to oiDefault when its key is absent. The array from oiDefault
            // may be handed through by reference.
            int iOverridden = s.read(UserInfo.Options.saOverrides, oiDefault.iOverridden);
            long[] iTimes = s.read("Override Times", UserInfo.Options.saOverrides, oiDefault.iTimes);
            int iOptions = s.read(UserInfo.Options.saOptions, oiDefault.iOptions);
            String sRingTone = s.read("Ring Tone", oiDefault.sRingTone);
            String sGeniePersona = s.read("Genie Persona", oiDefault.sGeniePersona);
            s.endReadSet();
            return new OverrideInfo(iOverridden, iTimes, iOptions, sRingTone, sGeniePersona);
        }
    }

    //**************************************** BACKUP INFO *******************************************************************

    public static class BackupInfo
    {
        public boolean bEnabled;			// auto backup enabled?
        public int cFrequency;				// days between auto backups
        public long iTime;					// time of day at which to auto backup
        public int cMaxFiles;				// max number of backup files to keep

        //-----------------------------------------------------------------------
        // BackupInfo - the constructor.
        //-----------------------------------------------------------------------
        public BackupInfo(ServerConfig sc)
        {
            bEnabled = sc.isBackupEnabled();
            cFrequency = sc.getBackupFrequency();
            iTime = sc.getBackupTime();
            cMaxFiles = sc.getBackupMaxFiles();
        }

        //-----------------------------------------------------------------------
        // BackupInfo - constructs a deep copy of the given object,
        // but without reading a new time.
        //-----------------------------------------------------------------------
        public BackupInfo(BackupInfo bi)
        {
            bEnabled = bi.bEnabled;
            cFrequency = bi.cFrequency;
            iTime = bi.iTime;
            cMaxFiles = bi.cMaxFiles;
        }

        //-----------------------------------------------------------------------
        // BackupInfo - the incomplete constructor, for use in reading from a
        // stream.
        //-----------------------------------------------------------------------
        public BackupInfo()
        {
        }

        //-----------------------------------------------------------------------
        // copy - returns a deep copy of this object, but without reading a new
        // time.
        //-----------------------------------------------------------------------
        public BackupInfo copy()
        {
            return new BackupInfo(this);
        }

        //********************************** ANONYMOUS I/O ***********************************************************************
        //-----------------------------------------------------------------------------
        //  write - write this object to the given data stream.
        //-----------------------------------------------------------------------------
        public void write(DataOutputStream s) throws IOException
        {
            s.writeBoolean(bEnabled);
            s.writeInt(cFrequency);
            s.writeLong(iTime);
            s.writeInt(cMaxFiles);
        }

        //-----------------------------------------------------------------------------
        // read - read a new BackupInfo object from the given input stream and
        // return it. This is an anonymous read.
        //-----------------------------------------------------------------------------
        public static BackupInfo read(DataInputStream s) throws IOException
        {
            // The no-arg constructor leaves every field at its Java default. Each one is assigned
            // below in the order write(DataOutputStream) emits them.
            BackupInfo bi = new BackupInfo();
            bi.bEnabled = s.readBoolean();
            bi.cFrequency = s.readInt();
            bi.iTime = s.readLong();
            bi.cMaxFiles = s.readInt();
            return bi;
        }

        //**************************************** XML I/O ***********************************************************************

        //-----------------------------------------------------------------------------
        //  write - write this object, under the given XML key, to the given stream.
        //-----------------------------------------------------------------------------
        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Auto Backup Enabled", bEnabled);
            s.write("Auto Backup Frequency", cFrequency);
            s.write("Auto Backup Time", iTime);
            s.write("Max Backup Files", cMaxFiles);
            s.endWriteSet();
        }

        //-----------------------------------------------------------------------------
        // read - read a BackupInfo object from the given stream.
        //-----------------------------------------------------------------------------
        public static BackupInfo read(VSDataInputStream s, String sKey, BackupInfo biDefault) throws DLException
        {
            // A missing set yields a copy of biDefault. Otherwise each absent key falls back to
            // the matching default field.
            if (!s.readSet(sKey))
                return biDefault.copy();
            BackupInfo bi = new BackupInfo();
            bi.bEnabled = s.read("Auto Backup Enabled", biDefault.bEnabled);
            bi.cFrequency = s.read("Auto Backup Frequency", biDefault.cFrequency);
            bi.iTime = s.read("Auto Backup Time", biDefault.iTime);
            bi.cMaxFiles = s.read("Max Backup Files", biDefault.cMaxFiles);
            s.endReadSet();
            return bi;
        }
    }

    //******************************************** LOGGING INFO ******************************************************************

    public static class LoggingInfo
    {
        //************************************* OPTIONS ******************************************************************************

        public static final int llNone = 0;		// no logging
        public static final int llNormal = 1;		// normal logging
        public static final int llDetailed = 2;	// detailed logging

        public boolean bAutoMail;			// automatically mail log file?
        public boolean bAutoMailOnRestart;		// only when system starts?
        public String sRecipient1;		// mail recipient
        public String sRecipient2;		// mail recipient

        //-----------------------------------------------------------------------
        // LoggingInfo - the constructor.
        //-----------------------------------------------------------------------
        public LoggingInfo(ServerConfig sc)
        {
            bAutoMail = sc.isAutoMailLogs();
            bAutoMailOnRestart = sc.isAutoMailLogsOnlyOnRestart();
            sRecipient1 = sc.getLogRecipient1();
            sRecipient2 = sc.getLogRecipient2();
        }

        //-----------------------------------------------------------------------
        // LoggingInfo - constructs a deep copy of the given object,
        // but without reading a new time.
        //-----------------------------------------------------------------------
        public LoggingInfo(LoggingInfo li)
        {
            bAutoMail = li.bAutoMail;
            bAutoMailOnRestart = li.bAutoMailOnRestart;
            sRecipient1 = li.sRecipient1;
            sRecipient2 = li.sRecipient2;
        }

        //-----------------------------------------------------------------------
        // LoggingInfo - the incomplete constructor, for use in reading from a
        // stream.
        //-----------------------------------------------------------------------
        public LoggingInfo()
        {
        }

        //-----------------------------------------------------------------------
        // copy - returns a deep copy of this object, but without reading a new
        // time.
        //-----------------------------------------------------------------------
        public LoggingInfo copy()
        {
            return new LoggingInfo(this);
        }

        //********************************** ANONYMOUS I/O ***********************************************************************
        //-----------------------------------------------------------------------------
        //  write - write this object to the given data stream.
        //-----------------------------------------------------------------------------
        public void write(DataOutputStream s) throws IOException
        {
            s.writeBoolean(bAutoMail);
            s.writeBoolean(bAutoMailOnRestart);
            s.writeUTF(sRecipient1);
            s.writeUTF(sRecipient2);
        }

        //-----------------------------------------------------------------------------
        // read - read a new LoggingInfo object from the given input stream and
        // return it. This is an anonymous read.
        //-----------------------------------------------------------------------------
        public static LoggingInfo read(DataInputStream s) throws IOException
        {
            LoggingInfo li = new LoggingInfo();
            li.bAutoMail = s.readBoolean();
            li.bAutoMailOnRestart = s.readBoolean();
            li.sRecipient1 = s.readUTF();
            li.sRecipient2 = s.readUTF();
            return li;
        }

        //**************************************** XML I/O ***********************************************************************

        //-----------------------------------------------------------------------------
        //  write - write this object, under the given XML key, to the given stream.
        //-----------------------------------------------------------------------------
        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Auto Mail Enabled", bAutoMail);
            s.write("Auto Mail Only On Restart", bAutoMailOnRestart);
            s.write("Auto Mail Recipient 1", sRecipient1);
            s.write("Auto Mail Recipient 2", sRecipient2);
            s.endWriteSet();
        }

        //-----------------------------------------------------------------------------
        // read - read a LoggingInfo object from the given stream.
        //-----------------------------------------------------------------------------
        public static LoggingInfo read(VSDataInputStream s, String sKey, LoggingInfo liDefault) throws DLException
        {
            // A missing set yields a copy of liDefault. Otherwise each absent key falls back to
            // the matching default field.
            if (!s.readSet(sKey))
                return liDefault.copy();
            LoggingInfo li = new LoggingInfo();
            li.bAutoMail = s.read("Auto Mail Enabled", liDefault.bAutoMail);
            li.bAutoMailOnRestart = s.read("Auto Mail Only On Restart", liDefault.bAutoMailOnRestart);
            li.sRecipient1 = s.read("Auto Mail Recipient 1", liDefault.sRecipient1);
            li.sRecipient2 = s.read("Auto Mail Recipient 2", liDefault.sRecipient2);
            s.endReadSet();
            return li;
        }
    }
  
    //************************************** FREQUENT DEPT INFO ******************************************************************

    public static class FrequentDeptInfo
    {
        public boolean bEnable;				// whether to enable recent department preference and adaptation menus
        public boolean bAdaptation;			// whether to enable adaptive menu processing

        //-----------------------------------------------------------------------
        // FrequentDeptInfo - the constructor.
        //-----------------------------------------------------------------------
        public FrequentDeptInfo(ServerConfig sc)
        {
            bEnable = sc.isEnableFreqDepts();
            bAdaptation = sc.isEnableFreqDepts();
        }

        //-----------------------------------------------------------------------
        // FrequentDeptInfo - constructs a deep copy of the given object,
        // but without reading a new time.
        //-----------------------------------------------------------------------
        public FrequentDeptInfo(FrequentDeptInfo fdi)
        {
            bEnable = fdi.bEnable;
            bAdaptation = fdi.bAdaptation;
        }

        //-----------------------------------------------------------------------
        // FrequentDeptInfo - the incomplete constructor, for use in reading from a
        // stream.
        //-----------------------------------------------------------------------
        public FrequentDeptInfo()
        {
        }

        //-----------------------------------------------------------------------
        // copy - returns a deep copy of this object, but without reading a new
        // time.
        //-----------------------------------------------------------------------
        public FrequentDeptInfo copy()
        {
            return new FrequentDeptInfo(this);
        }

        //********************************** ANONYMOUS I/O ***********************************************************************
        //-----------------------------------------------------------------------------
        //  write - write this object to the given data stream.
        //-----------------------------------------------------------------------------
        public void write(DataOutputStream s) throws IOException
        {
            s.writeBoolean(bEnable);
            s.writeBoolean(bAdaptation);
        }

        //-----------------------------------------------------------------------------
        // read - read a new FrequentDeptInfo object from the given input stream and
        // return it. This is an anonymous read.
        //-----------------------------------------------------------------------------
        public static FrequentDeptInfo read(DataInputStream s) throws IOException
        {
            FrequentDeptInfo fdi = new FrequentDeptInfo();
            fdi.bEnable = s.readBoolean();
            fdi.bAdaptation = s.readBoolean();
            return fdi;
        }

        //**************************************** XML I/O ***********************************************************************

        //-----------------------------------------------------------------------------
        //  write - write this object, under the given XML key, to the given stream.
        //-----------------------------------------------------------------------------
        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Frequent Dept Preference Enabled", bEnable);
            s.write("Frequent Dept Adaptation Enabled", bAdaptation);
            s.endWriteSet();
        }

        //-----------------------------------------------------------------------------
        // read - read a FrequentDeptInfo object from the given stream.
        //-----------------------------------------------------------------------------
        public static FrequentDeptInfo read(VSDataInputStream s, String sKey, FrequentDeptInfo fdiDefault)
                throws DLException
        {
            if (!s.readSet(sKey))
                return fdiDefault.copy();
            FrequentDeptInfo fdi = new FrequentDeptInfo();
            fdi.bEnable = s.read("Frequent Dept Preference Enabled", fdiDefault.bEnable);
            fdi.bAdaptation = s.read("Frequent Dept Adaptation Enabled", fdiDefault.bAdaptation);
            s.endReadSet();
            return fdi;
        }
    }

    //**************************************** REPORT INFO *******************************************************************

    public static class ReportInfo
    {
        public String sIPAddr;			// IP address of report server

        //-----------------------------------------------------------------------
        // ReportInfo - the constructor (for compatibility).
        //-----------------------------------------------------------------------
        public ReportInfo(ServerConfig sc)
        {
            // The configuration is not consulted. An empty address, not null, keeps writeUTF in
            // write(DataOutputStream) from failing.
            this("");
        }

        //-----------------------------------------------------------------------
        // ReportInfo - the constructor.
        //-----------------------------------------------------------------------
        public ReportInfo(String sIPAddr)
        {
            this.sIPAddr = sIPAddr;
        }

        //-----------------------------------------------------------------------
        // ReportInfo - constructs a deep copy of the given object,
        // but without reading a new time.
        //-----------------------------------------------------------------------
        public ReportInfo(ReportInfo ri)
        {
            sIPAddr = ri.sIPAddr;
        }

        //-----------------------------------------------------------------------
        // ReportInfo - the incomplete constructor, for use in reading from a
        // stream.
        //-----------------------------------------------------------------------
        public ReportInfo()
        {
        }

        //-----------------------------------------------------------------------
        // copy - returns a deep copy of this object, but without reading a new
        // time.
        //-----------------------------------------------------------------------
        public ReportInfo copy()
        {
            return new ReportInfo(this);
        }

        //********************************** ANONYMOUS I/O ***********************************************************************
        //-----------------------------------------------------------------------------
        //  write - write this object to the given data stream.
        //-----------------------------------------------------------------------------
        public void write(DataOutputStream s) throws IOException
        {
            s.writeUTF(sIPAddr);
        }

        //-----------------------------------------------------------------------------
        // read - read a new ReportInfo object from the given input stream and
        // return it. This is an anonymous read.
        //-----------------------------------------------------------------------------
        public static ReportInfo read(DataInputStream s) throws IOException
        {
            String sIPAddr = s.readUTF();
            return new ReportInfo(sIPAddr);
        }

        //**************************************** XML I/O ***********************************************************************

        //-----------------------------------------------------------------------------
        //  write - write this object, under the given XML key, to the given stream.
        //-----------------------------------------------------------------------------
        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Report Server IP Address", sIPAddr);
            s.endWriteSet();
        }

        //-----------------------------------------------------------------------------
        // read - read a ReportInfo object from the given stream.
        //-----------------------------------------------------------------------------
        public static ReportInfo read(VSDataInputStream s, String sKey, ReportInfo riDefault) throws DLException
        {
            if (!s.readSet(sKey))
                return riDefault.copy();
            String sIPAddr = s.read("Report Server IP Address", riDefault.sIPAddr);
            s.endReadSet();
            return new ReportInfo(sIPAddr);
        }
    }

    //**************************************** DEVICE INFO *******************************************************************

    public static class DeviceInfo
    {
        public StringSet ssStatus;			// the status choice list
        public StringSet ssDescriptions;	// the status description list

        //************************************* OPTIONS ******************************************************************************
        private static final String[] saDefaultStatus = new String[] {
            "T.Inventory", "T.Active", "T.Spare", "T.Lost", "T.Retired",
            "T.Sent for Repair", "T.Received for Repair", "T.Pending RMA", "T.RMA'ed"
        };

        /**
         * Descriptions pair with saDefaultStatus by index: nine entries each, in the same order.
         * Adding a status means adding its description at the same position.
         */
        private static final String[] saDefaultDescriptions = new String[] {
            "T.Device is in inventory but has not been deployed",
            "T.Device has been assigned to a Group Device Manager to deploy",
            "T.Device has been assigned to a Group Device Manager and is being used as a spare",
            "T.Device has been lost",
            "T.Device is no longer in use",
            "T.Group Device Manager has followed the process to report device as defective",
            "T.System Device Manager has received the Syvario device for diagnosis and repair",
            "T.System Device Manager has requested an RMA for the device from Syvario",
            "T.System Device Manager has shipped Syvario the device for repair or replacement"
        };

        private static final String sUnregStatus = "T.Unregistered";
        private static final String sUnregDescription = "T.Device was auto-loaded by Syvario Server and the status has not been updated by System Device Manager";

        //-----------------------------------------------------------------------
        // getUnregisteredStatusString - Get the localized string for
        // T.Unregistered
        //-----------------------------------------------------------------------
        public static String getUnregisteredStatusString()
        {
            return Text.get(sUnregStatus);
        }

        //-----------------------------------------------------------------------
        // getUnregisteredDescriptionString - Get the description for "unregistered"
        //-----------------------------------------------------------------------
        public static String getUnregisteredDescriptionString()
        {
            return Text.get(sUnregDescription);
        }

        //-----------------------------------------------------------------------
        // DeviceInfo - the constructor (for compatibility).
        //-----------------------------------------------------------------------
        public DeviceInfo(ServerConfig sc)
        {
            // The configuration is not consulted. Both lists come from the fixed defaults above.
            this(
                new StringSet(Text.get(saDefaultStatus)),
                new StringSet(Text.get(saDefaultDescriptions)));
        }

        //-----------------------------------------------------------------------
        // DeviceInfo - the constructor.
        //-----------------------------------------------------------------------
        public DeviceInfo(StringSet ssStatus, StringSet ssDescriptions)
        {
            this.ssStatus = ssStatus;
            this.ssDescriptions = ssDescriptions;
        }

        //-----------------------------------------------------------------------
        // DeviceInfo - constructs a deep copy of the given object.
        //-----------------------------------------------------------------------
        public DeviceInfo(DeviceInfo di)
        {
            // Both lists must be non-null. An instance from the no-arg constructor would throw
            // NullPointerException here.
            ssStatus = di.ssStatus.copy();
            ssDescriptions = di.ssDescriptions.copy();
        }

        //-----------------------------------------------------------------------
        // DeviceInfo - the incomplete constructor, for use in reading from a
        // stream.
        //-----------------------------------------------------------------------
        public DeviceInfo()
        {
        }

        //-----------------------------------------------------------------------
        // copy - returns a deep copy of this object.
        //-----------------------------------------------------------------------
        public DeviceInfo copy()
        {
            return new DeviceInfo(this);
        }

        //********************************** ANONYMOUS I/O ***********************************************************************
        //-----------------------------------------------------------------------------
        //  write - write this object to the given data stream.
        //-----------------------------------------------------------------------------
        public void write(DataOutputStream s) throws IOException
        {
            ssStatus.write(s);
            ssDescriptions.write(s);
        }

        //-----------------------------------------------------------------------------
        // read - read a new DeviceInfo object from the given input stream and
        // return it. This is an anonymous read.
        //-----------------------------------------------------------------------------
        public static DeviceInfo read(DataInputStream s) throws IOException
        {
            StringSet ssStatus = StringSet.read(s);
            StringSet ssDescriptions = StringSet.read(s);
            return new DeviceInfo(ssStatus, ssDescriptions);
        }

        //**************************************** XML I/O ***********************************************************************

        //-----------------------------------------------------------------------------
        //  write - write this object, under the given XML key, to the given stream.
        //-----------------------------------------------------------------------------
        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Status Choices", ssStatus);
            s.write("Status Descriptions", ssDescriptions);
            s.endWriteSet();
        }

        //-----------------------------------------------------------------------------
        // read - read an DeviceInfo object from the given stream.
        //-----------------------------------------------------------------------------
        public static DeviceInfo read(VSDataInputStream s, String sKey, DeviceInfo deiDefault)
                throws DLException
        {
            // When the set is present, an absent key's default list may be passed through by
            // reference rather than copied here.
            if (!s.readSet(sKey))
                return deiDefault.copy();
            StringSet ssStatus = s.read("Status Choices", deiDefault.ssStatus);
            StringSet ssDescriptions = s.read("Status Descriptions", deiDefault.ssDescriptions);
            s.endReadSet();
            return new DeviceInfo(ssStatus, ssDescriptions);
        }
    }

    //************************************************ AUTO LOGOUT INFO **********************************************************

    public static class AutoLogoutInfo
    {
        public boolean bEnabled;				// whether to automatically log out users with no activity
        public int cPeriod;					// number of days of inactivity after which to automatically log out

        //-----------------------------------------------------------------------
        // AutoLogoutInfo - the constructor (for compatibility).
        //-----------------------------------------------------------------------
        public AutoLogoutInfo(ServerConfig sc)
        {
            // Auto logout starts disabled. Only the period comes from the configuration.
            this(false, sc.getAutoLogoutPeriod());
        }

        //-----------------------------------------------------------------------
        // AutoLogoutInfo - the constructor.
        //-----------------------------------------------------------------------
        public AutoLogoutInfo(boolean bEnabled, int cPeriod)
        {
            this.bEnabled = bEnabled;
            this.cPeriod = cPeriod;
        }

        //-----------------------------------------------------------------------
        // AutoLogoutInfo - constructs a deep copy of the given object,
        // but without returning a new time.
        //-----------------------------------------------------------------------
        public AutoLogoutInfo(AutoLogoutInfo ali)
        {
            bEnabled = ali.bEnabled;
            cPeriod = ali.cPeriod;
        }

        //-----------------------------------------------------------------------
        // AutoLogoutInfo - the incomplete constructor, for use in reading from a
        // stream.
        //-----------------------------------------------------------------------
        public AutoLogoutInfo()
        {
        }

        //-----------------------------------------------------------------------
        // copy - returns a deep copy of this object but without a new time.
        //-----------------------------------------------------------------------
        public AutoLogoutInfo copy()
        {
            return new AutoLogoutInfo(this);
        }

        //********************************** ANONYMOUS I/O ***********************************************************************
        //-----------------------------------------------------------------------------
        //  write - write this object to the given data stream.
        //-----------------------------------------------------------------------------
        public void write(DataOutputStream s) throws IOException
        {
            s.writeBoolean(bEnabled);
            s.writeInt(cPeriod);
        }

        //-----------------------------------------------------------------------------
        // read - read a new AutoLogoutInfo object from the given input stream and
        // return it. This is an anonymous read.
        //-----------------------------------------------------------------------------
        public static AutoLogoutInfo read(DataInputStream s) throws IOException
        {
            boolean bEnabled = s.readBoolean();
            int cPeriod = s.readInt();
            return new AutoLogoutInfo(bEnabled, cPeriod);
        }

        //**************************************** XML I/O ***********************************************************************

        //-----------------------------------------------------------------------------
        //  write - write this object, under the given XML key, to the given stream.
        //-----------------------------------------------------------------------------
        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Auto Logout Enabled", bEnabled);
            s.write("Auto Logout Period", cPeriod);
            s.endWriteSet();
        }

        //-----------------------------------------------------------------------------
        // read - read an AutoLogoutInfo object from the given stream.
        //-----------------------------------------------------------------------------
        public static AutoLogoutInfo read(VSDataInputStream s, String sKey, AutoLogoutInfo aliDefault)
                throws DLException
        {
            if (!s.readSet(sKey))
                return aliDefault.copy();
            boolean bEnabled = s.read("Auto Logout Enabled", aliDefault.bEnabled);
            int cPeriod = s.read("Auto Logout Period", aliDefault.cPeriod);
            s.endReadSet();
            return new AutoLogoutInfo(bEnabled, cPeriod);
        }
    }

    //************************************************ APPLICATION INFO **********************************************************

    public static class ApplicationInfo
    {

        public String sIPAddr;			// IP address of application server

        //-----------------------------------------------------------------------
        // ApplicationInfo - the constructor (for compatibility).
        //-----------------------------------------------------------------------
        public ApplicationInfo(ServerConfig sc)
        {
            // The configuration is not consulted. An empty address, not null, keeps writeUTF in
            // write(DataOutputStream) from failing.
            this("");
        }

        //-----------------------------------------------------------------------
        // ApplicationInfo - the constructor.
        //-----------------------------------------------------------------------
        public ApplicationInfo(String sIPAddr)
        {
            this.sIPAddr = sIPAddr;
        }

        //-----------------------------------------------------------------------
        // ApplicationInfo - constructs a deep copy of the given object, but
        // without a new time.
        //-----------------------------------------------------------------------
        public ApplicationInfo(ApplicationInfo ai)
        {
            this.sIPAddr = ai.sIPAddr;
        }

        //-----------------------------------------------------------------------
        // ApplicationInfo - the incomplete constructor, for use in reading from a
        // stream.
        //-----------------------------------------------------------------------
        public ApplicationInfo()
        {
        }

        //-----------------------------------------------------------------------
        // copy - returns a deep copy of this object but without a new time.
        //-----------------------------------------------------------------------
        public ApplicationInfo copy()
        {
            return new ApplicationInfo(this);
        }

        //********************************** ANONYMOUS I/O ***********************************************************************
        //-----------------------------------------------------------------------------
        //  write - write this object to the given data stream.
        //-----------------------------------------------------------------------------
        public void write(DataOutputStream s) throws IOException
        {
            s.writeUTF(sIPAddr);
        }

        //-----------------------------------------------------------------------------
        // read - read a new ApplicationInfo object from the given input stream and
        // return it. This is an anonymous read.
        //-----------------------------------------------------------------------------
        public static ApplicationInfo read(DataInputStream s) throws IOException
        {
            String sIPAddr = s.readUTF();
            return new ApplicationInfo(sIPAddr);
        }

        //**************************************** XML I/O ***********************************************************************

        //-----------------------------------------------------------------------------
        //  write - write this object, under the given XML key, to the given stream.
        //-----------------------------------------------------------------------------
        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Application Server IP Address", sIPAddr);
            s.endWriteSet();
        }

        //-----------------------------------------------------------------------------
        // read - read an ApplicationInfo object from the given stream.
        //-----------------------------------------------------------------------------
        public static ApplicationInfo read(VSDataInputStream s, String sKey, ApplicationInfo aiDefault)
                throws DLException
        {
            if (!s.readSet(sKey))
                return aiDefault.copy();
            String sIPAddr = s.read("Application Server IP Address", aiDefault.sIPAddr);
            s.endReadSet();
            return new ApplicationInfo(sIPAddr);
        }
    }

    //============================= MISCELLANEOUS =================================================================================

    //-----------------------------------------------------------------------
    // merge - merge the given old and base objects into this object.
    //-----------------------------------------------------------------------
    public void merge(SystemInfo siOld, SystemInfo siBase)
    {
        // Argument order matters. This object receives the result, siOld is the other side, and
        // siBase is the common base.
        new Merger().merge(this, siOld, siBase);
    }

    //****************************************** MERGER **********************************************************************

    private static class Merger extends ThreeWayMerger
    {
        /**
         * This is the field name as a string. Renaming iOptions without updating this entry breaks
         * the link silently, with no compile error.
         */
        static String[] sBitVectors = {"iOptions"};
        public Merger()
        {
            super(sBitVectors);
        }
        @Override
        public boolean isAtomic(Class c)
        {
            // Every class listed here is reported atomic on top of what ThreeWayMerger already
            // treats as atomic. A new nested info type that must be merged as one unit has to be
            // added to this list.
            if (super.isAtomic(c)) return true;
            if (c == UserInfo.ForwardingInfo.class) return true;
            if (c == BuddySet.class) return true;
            if (c == DepartmentInfo.class) return true;
            if (c == SiteInfo.class) return true;
            if (c == ClusterInfo.class) return true;
            if (c == FrequentDeptInfo.class) return true;
            if (c == ReportInfo.class) return true;
            if (c == DeviceInfo.class) return true;
            if (c == ApplicationInfo.class) return true;
            if (c == UserInfo.RecentCallInfo.class) return true;
            if (c == UserInfo.BadgeInfo.class) return true;
            if (c == ADInfo.class) return true;
            return false;
        }
    }

}
