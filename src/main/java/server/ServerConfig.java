/*
 * Holds the server's settings as a properties configuration and exposes many typed getters, each
 * reading one key with a built-in or caller-supplied default. Environment variables are read once
 * at class load into a static array indexed by the ev constants. Static getters derive the drive,
 * home, log and host values from that array. The no-argument and String[] constructors look for
 * properties.dev or properties.txt under SYVARIO home; the File, String and URL constructors load
 * only what they are given. Property reads go through the trimming getString override and the
 * getInt, getLong, getDouble and getBoolean parsers, which fall back to the default when a value
 * is absent or unparsable.
 */
package server;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Server settings come from three kinds of source. Properties are read from a file, the command
 * line and SYVARIO_PROPERTIES. Environment variables are read once into saEnvValues. Each getter
 * names its key and the default that applies when the key is absent or cannot be parsed.
 */
public class ServerConfig extends PropertiesConfiguration
{
    ///////////////////////////////////////////////////////////////////////////////

    private final static Logger logger = LoggerFactory.getLogger(ServerConfig.class);

    ///////////////////////////////////////////////////////////////////////////////
    //
    // environment variables
    //
    ///////////////////////////////////////////////////////////////////////////////

    //
    // array indices (KEEP IN SYNC with saEnvVars[])
    //
    private static final int evSyvarioDrive = 0;
    /**
     * Each ev constant is the position of its variable's name in saEnvVars and of its value in
     * saEnvValues; evSyvarioDBURL, 7, selects the eighth name, SYVARIO_DB_URL.
     */
    private static final int evProperties = 1;
    private static final int evSyvarioLicense = 2;
    private static final int evLocale = 3;
    private static final int evSyvarioDataDrive = 4;
    private static final int evSyvarioHostAddress = 5;
    private static final int evNuanceHostAddress = 6;
    private static final int evSyvarioDBURL = 7;
    private static final int evSecondaryLocales = 8;
    private static final int evJavaHome = 9;
    private static final int evNuanceLocale = 10;
    private static final int evNSSSVRSDK = 11;
    /**
     * As the last index, 12 must equal saEnvVars.length - 1. A new variable needs its name
     * appended to saEnvVars and the next index here, because inserting a name mid-array would
     * shift every later index.
     */
    private static final int evSyvarioSpeechPacks = 12;

    //
    // environment variables
    //
    private static final String[] saEnvVars = {
                                         "SYVARIO_DRIVE",
				         "SYVARIO_PROPERTIES",
                                         "SYVARIO_LICENSE",
                                         "SYVARIO_LOCALE",
                                         "SYVARIO_DATA_DRIVE",
                                         "SYVARIO_LOCAL_HOST_ADDRESS",
                                         "NUANCE_LOCAL_HOST_ADDRESS",
                                         "SYVARIO_DB_URL",
                                         "SYVARIO_SECONDARY_LOCALES",
                                         "JAVA_HOME",
                                         "NUANCE_LOCALE",
                                         "NSSSVRSDK",
                                         "SYVARIO_SPEECH_PACKS"
                                                    };

    /**
     * The no-argument constructor appends both names to getSyvarioHome(); the leading '/' supplies
     * the separator after the home path.
     */
    private static final String sPropFileName = "/server/properties.txt";
    private static final String sDevPropFileName = "/server/properties.dev";


    /**
     * Filled during class initialization, so each variable is read once per JVM. It must stay
     * below saEnvVars in the source, because static fields are initialized in textual order and
     * getEnvValues needs that array already set. Unset variables are stored as "", which is why
     * the getters test equals("") rather than null.
     */
    private static final String[] saEnvValues = getEnvValues(saEnvVars);

    /**
     * Each lo constant is an index into saLocales; saLocales[loAusNZ], with loAusNZ equal to 1, is
     * "AUSNZ".
     */
    public final static int loUS = 0;
    public final static int loAusNZ = 1;
    public final static int loNZ = 2;

    /**
     * The order here must match the lo constants above.
     */
    private static final String[] saLocales = {"US", "AUSNZ", "NZ"};

    /**
     * getHostInetAddress fills this lazily, and it is shared across instances. Because that method
     * is static synchronized, the class lock guards both the null check and the assignment.
     */
    private static InetAddress inaHost;
    private static InetAddress inaRecClient;

    /**
     * Defaults for the log queue discard limits. The high default, 4000, is above 3000 + 3000 / 9
     * = 3333, so with both defaults getLogQueueDiscardHighLimit returns 4000 unchanged.
     */
    private static final int DISCARD_HWM = 4000;
    private static final int DISCARD_LWM = 3000;

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  c o n s t r u c t o r s
    //
    ///////////////////////////////////////////////////////////////////////////////

    public ServerConfig() {
        // Starts with an empty configuration that is not yet bound to any file.
        super();

        // NOTE: disables splitting of property values on the comma delimiter

         //
         // NOTE: load properties.dev if it exists,
         // otherwise load properties.txt
        setDelimiterParsingDisabled(true);

        // properties.dev under SYVARIO home takes priority over properties.txt. With SYVARIO_DRIVE
        // "D:" the first path tried is "D:/syvario/server/properties.dev".
        File f = new File(getSyvarioHome() + sDevPropFileName);

        // The path is replaced only when properties.dev is missing. An existing properties.dev
        // means properties.txt is not read at all; the two files are not merged.
        if (!f.exists()) {
            // properties.txt under SYVARIO home.
            f = new File(getSyvarioHome() + sPropFileName);
        }

        // When neither file exists, the configuration stays empty, so every property getter
        // returns its default and only a debug line is written.
        if (! f.exists()) {
            logger.debug("Could not load properties.txt");
        } else {
            // Binds this configuration to f before loading, so the library's file-based operations
            // refer to the same file that is read.
            setFile(f);
            try {
                load(f);
            }
            catch (ConfigurationException e) {
                // The load error is logged, not rethrown. Construction still completes, and any
                // key missing from the configuration falls back to its getter's default.
                logger.error("Error loading server configuration:",e);
            }
        }
    }

    /**
     * The order of steps sets precedence. The file is loaded first, then the first command-line
     * argument, then SYVARIO_PROPERTIES. Because setProperty replaces values, SYVARIO_PROPERTIES
     * beats the command line, and both beat the file.
     */
    public ServerConfig(String[] saArgs)
    {
        // Loads the file from SYVARIO home first.
        this();

        // Only saArgs[0] is read, and it uses the same comma-separated key=value form as
        // SYVARIO_PROPERTIES. An empty array loads nothing.
        loadCommandLine(saArgs);
        loadEnvProperties();
    }

    /**
     * This constructor and the String and URL ones load only the given source. They never search
     * SYVARIO home, read the command line or read SYVARIO_PROPERTIES.
     */
    public ServerConfig(File file)
	throws ConfigurationException
    {
        // NOTE: disables splitting of property values on the comma delimiter
        setDelimiterParsingDisabled(true);

	// The file is read as it is, without the SYVARIO home search.
	load(file);
    }

    /**
     * Unlike the no-argument constructor, a load failure here reaches the caller as a
     * ConfigurationException instead of being logged.
     */
    public ServerConfig(String fileName)
	throws ConfigurationException
    {
        // NOTE: disables splitting of property values on the comma delimiter
        setDelimiterParsingDisabled(true);

	// The named source is read as it is, without the SYVARIO home search.
	load(fileName);
    }

    public ServerConfig(URL url)
	throws ConfigurationException
    {
        // NOTE: disables splitting of property values on the comma delimiter
        setDelimiterParsingDisabled(true);

	// The URL is read as it is, without the SYVARIO home search.
	load(url);
    }

    /**
     * Callers prefix paths with this value without adding a separator, as getSyvarioHome does.
     */
    public static String getSyvarioDrive()
    {
        // Returns "" when SYVARIO_DRIVE is unset.
        return saEnvValues[evSyvarioDrive];
    }

    /**
     * An unset SYVARIO_DATA_DRIVE falls back to SYVARIO_DRIVE, so the logs go under the install
     * drive.
     */
    public static String getSyvarioDataDrive()
    {
        // With SYVARIO_DATA_DRIVE unset and SYVARIO_DRIVE "D:", this returns "D:". With
        // SYVARIO_DATA_DRIVE "E:", it returns "E:" whatever SYVARIO_DRIVE holds.
        String sDrive = saEnvValues[evSyvarioDataDrive];

        return
            sDrive.equals("") ?
            getSyvarioDrive() :
            sDrive;
    }

    public static String getSyvarioProperties()
    {
        // Returns "" when SYVARIO_PROPERTIES is unset.
        return saEnvValues[evProperties];
    }

    public static String getSyvarioLicense()
    {
        // Returns "" when SYVARIO_LICENSE is unset.
        return (saEnvValues[evSyvarioLicense]);
    }

    /**
     * An unset SYVARIO_LOCALE gives "US". A set value is returned as it is.
     */
    public static String getPrimaryLocale()
    {
        // The value is not checked against saLocales, so any text, such as "UK", passes through as
        // it is.
        if (saEnvValues[evLocale].equals("")) {
            return ("US");
        }

        return (saEnvValues[evLocale]);
    }

    public static String getSecondaryLocales()
    {
        // Returns "" when SYVARIO_SECONDARY_LOCALES is unset.
        return saEnvValues[evSecondaryLocales];
    }

    /**
     * Unlike getPrimaryLocale, this applies no default, so an unset variable gives "".
     */
    public static String getNuanceLocale()
    {
        return saEnvValues[evNuanceLocale];
    }

    /**
     * Also "" when the variable is unset; no default is applied.
     */
    public static String getNSSSVRSDK()
    {
        return saEnvValues[evNSSSVRSDK];
    }

    /**
     * The pack names come from the comma-separated SYVARIO_SPEECH_PACKS variable.
     */
    public static StringSet getAdditionalSpeechPacks()
    {
        String sValue = saEnvValues[evSyvarioSpeechPacks];

        if (sValue == null)
            return (new StringSet());

        // The comma split happens here because an environment value gets none of the library's
        // property parsing.
        return StringSet.fromDelimited(sValue, ",");
    }

    /**
     * True when SYVARIO_SPEECH_PACKS yields at least one element.
     */
    public boolean isMultipleSpeechPacks()
    {
        // Reads the environment snapshot, not any property, even though this is an instance
        // method; the set is rebuilt on each call.
        return getAdditionalSpeechPacks().size() > 0;
    }

    public static String getHostIPAddress()
    {
        // No SYVARIO_LOCAL_HOST_ADDRESS means the loopback address is used, and isSingleHosted is
        // true in that case.
        String sHost = saEnvValues[evSyvarioHostAddress];

        // A set value is returned unparsed. getHostInetAddress passes it to InetAddress.getByName,
        // which accepts a host name as well as a literal address.
        return
            sHost.equals("") ?
            "127.0.0.1" :
            sHost;
    }

    public static boolean isSingleHosted() {
        // Tests the raw variable, not getHostIPAddress. Setting SYVARIO_LOCAL_HOST_ADDRESS
        // explicitly to the loopback address therefore still counts as not single-hosted.
        return saEnvValues[evSyvarioHostAddress].equals("");
    }

    public static synchronized InetAddress getHostInetAddress()
    {
        // inaHost is assigned only when getByName returns. After a failure it stays null, so a
        // later call tries the lookup again.
        if (inaHost == null) {
            try {
                inaHost = InetAddress.getByName(getHostIPAddress());
            } catch (Exception e) {
                // The exception goes to DebugX.fail; if that call returns, this method returns the
                // still-null inaHost.
                DebugX.fail(e);
            }
        }

        return inaHost;
    }

    /**
     * With SYVARIO_DRIVE "D:" this gives "D:/syvario". When the variable is unset it gives
     * "/syvario".
     */
    public static String getSyvarioHome()
    {
        // The no-argument constructor uses this to find the property files, and
        // getDefaultBadgePropertiesDir builds on it.
        return getSyvarioDrive() + "/syvario";
    }

    /**
     * This uses the data drive and not SYVARIO home: with data drive "E:" it gives
     * "E:/syvario/logs".
     */
    public static String getDefaultLogDir()
    {
        // This builds on getSyvarioDataDrive.
        return getSyvarioDataDrive() + "/syvario/logs";
    }

    public static String getDefaultBadgePropertiesDir()
    {
        // With SYVARIO_DRIVE "D:" this gives "D:/syvario/config".
        return getSyvarioHome() + "/config";
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // asset access
    //
    ///////////////////////////////////////////////////////////////////////////////

    public String getAdminPassword()
    {
        // An absent key gives "", not null, so callers cannot tell an empty password from a
        // missing one.
        return       getString("SysAdminPassword", "");
    }

    public int getMaxRejectedLogins(int iDefault)
    {
        // As in the other getters that take a default, an absent or unparsable
        // SysMaxRejectedLogins returns exactly the value the caller passed.
        return       getInt("SysMaxRejectedLogins", iDefault);
    }

    public long getMaxRejectedLoginsPeriod(long iDefault)
    {
        return       getLong("SysMaxRejectedLoginsPeriod", iDefault);
    }

    public int getSystemOptions()
    {
        // 0x0402 is 1026. Because getInt reads radix suffixes, the property may give the same
        // number as "402H" or "10000000010B".
        return       getInt("SysOptions", 0x0402);
    }

    public boolean isWriteCheckSum()
    {
        // Only "true" or "false", in any letter case, change the result; a value like "yes" or "1"
        // leaves the default false.
        return       getBoolean("SysWriteCheckSum", false);
    }

    public boolean isUpdateGrammarsOnStartUp()
    {
        return       getBoolean("SysUpdateGrammarsOnStartUp", true);
    }

    public boolean isUpdateGrammarsOnClusterStartUp()
    {
        return       getBoolean("SysUpdateGrammarsOnClusterStartUp", true);
    }

    public boolean isSplitOutRecServers()
    {
        return       getBoolean("SysSplitOutRecServers", false);
    }

    public String getHTTPGrammarPath(String sDefault)
    {
        return       getString("SysHTTPGrammarPath", sDefault);
    }

    public boolean isIgnoreSuppressFirmwareDownload()
    {
        return       getBoolean("SysIgnoreSuppressFirmwareDownload", false);
    }

    public boolean isBroadcastResponse()
    {
        return       getBoolean("SysBroadcastResponse", true);
    }

    /**
     * This depends only on whether SYVARIO_DATA_DRIVE is set. It does not read the ClusterEnabled
     * property.
     */
    public boolean isClustered()
    {
        return       !saEnvValues[evSyvarioDataDrive].equals("");
    }

    public boolean isNoLogoutOnRestore()
    {
        return       getBoolean("SysNoLogoutOnRestore", false);
    }

    public int getPromptVariationLevel()
    {
        return         getInt("SysPromptVariationLevel", 1);
    }

    public double getMessageDeliveryFactor()
    {
        // Read with Double.parseDouble, so a fraction written as "2/3" is rejected and gives 0.67,
        // while "0.5" is used as given.
        return         getDouble("SysMessageDeliveryFactor", 0.67);
    }

    public int getDepartmentOptions()
    {
        return         getInt("SysDepartmentOptions", 3);
    }

    public long getMinCallHoldMillis()
    {
        // Read through getLong, so "1C2H" would also give 450.
        return         getLong("SysMinCallHoldMillis", 450);
    }

    public int getChatSessionTimeoutSecs()
    {
        return         getInt("SysChatSessionTimeoutSecs", 10);
    }

    public long getButtonsOnlyAcceptTimeout()
    {
        return         getLong("SysButtonsOnlyAcceptTimeout", 4000);
    }

    public int getMaxPartitions()
    {
        // The three partition limits are separate keys with equal defaults of 50; setting one does
        // not change the others.
        return         getInt("SysMaxPartitions", 50);
    }

    public int getMaxAddressPartitions()
    {
        return         getInt("SysMaxAddressPartitions", 50);
    }

    public int getMaxGroupPartitions()
    {
        return         getInt("SysMaxGroupPartitions", 50);
    }

    public boolean isDoNBest()
    {
        return       getBoolean("SysDoNBest", true);
    }

    public int getMaxResults()
    {
        // A value such as "2.0" is not a whole number for Integer.parseInt and falls back to 2.
        return         getInt("SysMaxResults", 2);
    }

    public int getConfidenceRejectionThreshold()
    {
        return         getInt("SysConfidenceRejectionThreshold", 40);
    }


    public int getNoSpeechStrikeOut()
    {
        return         getInt("SysNoSpeechStrikeOut", 3);
    }

    public String getRecParms(String sDefault)
    {
        return       getString("SysRecParms", sDefault);
    }

    public String getRecordParms(String sDefault)
    {
        return       getString("SysRecordParms", sDefault);
    }

    public boolean isTCPAudioProvider()
    {
        return       getBoolean("SysTCPAudioProvider", false);
    }

    public int getTCPGenieListeningPort(int iDefault)
    {
        return         getInt("SysTCPGenieListeningPort", iDefault);
    }

    public int getAudioProviderPrebuffering()
    {
        return         getInt("SysAudioProviderPrebuffering", 20);
    }

    public int getAudioProviderLogLevel()
    {
        return         getInt("SysAudioProviderLogLevel", 0);
    }

    public boolean isDynamicAccuracy()
    {
        return       getBoolean("SysDynamicAccuracy", false);
    }

    public boolean isPreserveCalls()
    {
        return       getBoolean("SysPreserveCalls", true);
    }

    public boolean isPreservePhoneClientCalls()
    {
        return       getBoolean("SysPreservePhoneClientCalls", true);
    }

    public int getCountUsersPerPartition()
    {
        // The keys lack the "Count" in the method names (SysUsersPerPartition,
        // SysGroupsPerPartition), so search by key when editing the file.
        return         getInt("SysUsersPerPartition", 1000);
    }

    public int getCountGroupsPerPartition()
    {
        return         getInt("SysGroupsPerPartition", 1000);
    }

    public String getForceBlankMarker()
    {
        // The marker is trimmed like any string value, so spaces around it in the file do not
        // become part of it.
        return       getString("SysForceBlank", "*blank*");
    }

    public int getAutoLogoutPeriod()
    {
        return         getInt("SysAutoLogoutPeriod", 60);
    }

    public boolean isRemoveDuplicateMembers()
    {
        return getBoolean("SysRemoveDuplicateMembers", true);
    }

    public boolean isFunnyGenieEnabled()
    {
        return       getBoolean("SysFunnyGenie", true);
    }

    public boolean isDeviceAutoLoad()
    {
        return       getBoolean("SysDeviceAutoLoad", true);
    }

    public boolean isGenieAccessEnabled()
    {
        // The key is SysGenieAccessFromPhone, which does not follow the method name.
        return       getBoolean("SysGenieAccessFromPhone", true);
    }

    public boolean isHomonymsEnabled()
    {
        return       getBoolean("SysHomonyms", true);
    }

    public boolean isRecordNotes() {
        return getBoolean("SysRecordNotes", true);
    }

    public int getMaxRecentCalls(int cDefault)
    {
        return getInt("SysMaxRecentCalls", cDefault);
    }

    public int getDataCheckerSmallDeptSize(int cDefault)
    {
        return getInt("SysDataCheckerSmallDeptSize", cDefault);
    }

    public int getDataCheckerLargeDeptSize(int cDefault)
    {
        return getInt("SysDataCheckerLargeDeptSize", cDefault);
    }

    public boolean isAutoSetSubdepartments()
    {
        return getBoolean("SysAutoSetSubdepartments", true);
    }

    public long getCheckPageableTimeoutMillis(long iDefault)
    {
        return         getLong("SysCheckPageableTimeoutMillis", iDefault);
    }

    public long getPageTimeoutMillis(long iDefault)
    {
        return         getLong("SysPageTimeoutMillis", iDefault);
    }

    public boolean isForceSpeakerForBroadcast()
    {
        return       getBoolean("SysForceSpeakerForBroadcast", false);
    }

    public boolean isButtonGameEnabled()
    {
        return       getBoolean("SysButtonGameEnabled", true);
    }

    public int getRoundsPerButtonGame(int iDefault)
    {
        return         getInt("SysRoundsPerButtonGame", iDefault);
    }

    public boolean isDeleteJITFiles()
    {
        return       getBoolean("SysDeleteJITFiles", true);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // cluster
    //
    ///////////////////////////////////////////////////////////////////////////////

    public int getClusterMode()
    {
        // Radix suffixes apply, so "2" and "10B" both select mode 2.
        return         getInt("ClusterMode", 2);
    }

    public String getClusterMembers()
    {
        return       getString("ClusterMembers", "");
    }

    public String getClusterMembersExt()
    {
        return       getString("ClusterMembersExternal", "");
    }

    public boolean isClusterEnabled()
    {
        // Only this getter reads ClusterEnabled. isClustered looks at SYVARIO_DATA_DRIVE instead,
        // so the two can disagree.
        return       getBoolean("ClusterEnabled", false);
    }

    public boolean isStartStandalone()
    {
        return       getBoolean("StartStandalone", false);
    }

    public boolean isTestSplitBrain()
    {
        return       getBoolean("ClusterTestSplitBrain", false);
    }

    public long getReportSyncIntervalMillis()
    {
        // 1000 * 60 is 60000.
        return         getLong("ClusterSyncReportLogInterval", 1000 * 60);
    }

    public long getClusterConnectTimeout()
    {
        // 2000 is used when ClusterConnectTimeout is absent or not a whole number.
        return         getLong("ClusterConnectTimeout",
                 2000);
    }

    public long getClusterResponseTimeout()
    {
        // Its default, 10000, also becomes the default of getSyncMaxServiceTimeMillis.
        return         getLong("ClusterResponseTimeout",
                10000);
    }

    public int getClusterMaxRestoreTries(int iDefault)
    {
        return         getInt("ClusterMaxRestoreTries", iDefault);
    }

    public int getClusterMaxSyncTries(int iDefault)
    {
        return         getInt("ClusterMaxSyncTries", iDefault);
    }

    public int getClusterRemoteFileBytesPerChunk(int iDefault)
    {
        // The key carries a Test prefix that the method name lacks.
        return         getInt("TestClusterRemoteFileBytesPerChunk", iDefault);
    }

    public int getMaxClusterMembers()
    {
        return         getInt("ClusterMaxMembers", 4);
    }

    public int getSyncMaxQueueSize()
    {
        // Not range-checked here, so a configured negative value is returned as given.
        return         getInt("ClusterMaxSyncQueue", 60000);
    }

    public long getSyncIntervalMillis()
    {
        return         getLong("ClusterSyncIntervalMillis", 300);
    }

    public long getSyncSpacingMillis()
    {
        return         getLong("ClusterSyncSpacingMillis", 0);
    }

    public long getFileSyncIntervalMillis(long cDefaultMillis)
    {
        return         getLong("ClusterFileSyncIntervalMillis", cDefaultMillis);
    }

    public long getSyncMaxServiceTimeMillis()
    {
        // The fallback chains through another key. With neither key set this gives 10000; with
        // only ClusterResponseTimeout=5000 it gives 5000; an explicit
        // ClusterSyncMaxServiceTimeMillis wins over both.
        return         getLong("ClusterSyncMaxServiceTimeMillis", getClusterResponseTimeout());
    }

    public long getSyncTimeoutMillis(long iDefault)
    {
        return         getLong("ClusterSyncTimeoutMillis", iDefault);
    }

    public long getSyncReapIntervalMillis(long iDefault)
    {
        return         getLong("ClusterSyncReapIntervalMillis", iDefault);
    }

    public long getFirstSplitBrainCheckTimeMillis(long iDefault)
    {
        return         getLong("ClusterFirstSplitBrainCheckTimeMillis", iDefault);
    }

    public boolean isRedirectAcks()
    {
        return       getBoolean("ClusterRedirectAcks", false);
    }

    public long getSplitBrainCheckIntervalMillis(long iDefault)
    {
        return         getLong("ClusterSplitBrainCheckIntervalMillis", iDefault);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // test
    //
    ///////////////////////////////////////////////////////////////////////////////

    public boolean isRecordPhoneUtterances()
    {
        return       getBoolean("TestRecordPhoneUtterances", false);
    }

    public boolean isRecordLoginUtterances()
    {
        return       getBoolean("TestRecordLoginUtterances", false);
    }

    public String getRecordUtterancesFactor()
    {
        // Kept as a string and not parsed here, so a non-number such as "fast" is returned
        // unchanged.
        return getString("TestRecordUtterancesFactor", "1.0");
    }

    public boolean isCompileNamesGrammars()
    {
        return       getBoolean("TestCompileNamesGrammars", false);
    }

    public boolean isSpelledNames()
    {
        return       getBoolean("TestSpelledNames", true);
    }

    public String getDisabledLogoutSites()
    {
        return       getString("TestDisabledLogoutSites", "");
    }

    public double getMinFreeDiskRecordUtterances()
    {
        // The int literal 1000 is widened to 1000.0; a configured "1e3" also parses to 1000.0
        // through Double.parseDouble.
        return         getDouble("TestFreeDiskRecordUtterances", 1000);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // alerts
    //
    ///////////////////////////////////////////////////////////////////////////////

    public int getDiskSpaceCheckInterval()
    {
        return         getInt("SysFreeDiskSpaceCheckInterval", 300);
    }

    public int getDiskSpaceWarningInterval()
    {
        // 5 * 3600 is 18000.
        return         getInt("SysFreeDiskSpaceWarningInterval", 5 * 3600);
    }

    public int getDiskSpaceWarningThreshold()
    {
        // Each threshold key is read independently. Nothing here keeps the disk warning (3000)
        // above the disk stop (1500), or the memory warning (50) above the memory stop (25).
        return         getInt("SysFreeDiskSpaceWarningThreshold", 3000);
    }

    public int getDiskSpaceStopThreshold()
    {
        return         getInt("SysFreeDiskSpaceStopThreshold", 1500);
    }

    public int getMemoryWarningThreshold()
    {
        return         getInt("SysLowMemoryWarningThreshold", 50);
    }

    public int getMemoryStopThreshold()
    {
        return         getInt("SysLowMemoryStopThreshold", 25);
    }

    public int getQStatsInterval(int cDefaultIntervalSecs)
    {
        return         getInt("SysQStatsInterval", cDefaultIntervalSecs);
    }

    public int getQStatsDepthThreshold(int cDefaultDepthThreshold)
    {
        return         getInt("SysQStatsDepthThreshold", cDefaultDepthThreshold);
    }

    public long getQStatsLongDispatchMillis(long cDefaultLongDispatchMillis)
    {
        return         getLong("SysQStatsLongDispatchMilllis", cDefaultLongDispatchMillis);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // notes
    //
    ///////////////////////////////////////////////////////////////////////////////

    public int getMaxNotesReports(int cDefaultMaxNotes)
    {
        return         getInt("SysMaxNotes", cDefaultMaxNotes);
    }

    public int getMaxNotesLength(int cDefaultNotesLength)
    {
        return         getInt("SysMaxNotesLengthSecs", cDefaultNotesLength);
    }

    public int getMaxFamilyNotesLength(int cDefaultNotesLength)
    {
        return         getInt("SysMaxFamilyNotesLengthSecs", cDefaultNotesLength);
    }

    public int getFamilyNotesIDLength(int cDefaultNotesIDLength)
    {
        return         getInt("SysFamilyNotesIDLength", cDefaultNotesIDLength);
    }

    public int getMaxFamilyNotes(int cDefaultMaxFamilyNotes)
    {
        return getInt("SysMaxFamilyNotes", cDefaultMaxFamilyNotes);
    }

    public String getFamilyNotesExtension()
    {
        return getString("SysFamilyNotesExtension", "");
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // speech
    //
    ///////////////////////////////////////////////////////////////////////////////

    public String getNuanceHostName(String sDefault)
    {
        // Reads the cached environment value, not a property, and returns the caller's default
        // when that variable is unset.
        String sHost = saEnvValues[evNuanceHostAddress];

        return
            sHost.equals("") ?
            sDefault :
            sHost;
    }

    public int getNuanceSIPPort(int iDefault)
    {
        return         getInt("NuanceSIPPort", iDefault);
    }

    public int getSIPPort(int iDefault)
    {
        return         getInt("SysSIPPort", iDefault);
    }

    public int getBaseRTPPort(int iDefault)
    {
        return         getInt("SysBaseRTPPort", iDefault);
    }

    public String getCallLogDir(String sDefault)
    {
        return getString("NuanceCallLogDir", sDefault);
    }

    public int getNuanceTraceChannels()
    {
        return         getInt("TestNuanceTraceChannels", 0);
    }

    public String getNuanceLoggingLevel()
    {
        return         getString("TestNuanceLoggingLevel", "VD_INFO");
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  u s e r    p r o p e r t i e s
    //
    ///////////////////////////////////////////////////////////////////////////////

    public int getDefaultOptions()
    {
        // The default is read from UserInfo.Options.boDefault on each call.
        return         getInt("UserDefaultOptions", UserInfo.Options.boDefault);
    }

    public int getOptionsOverride()
    {
        return getInt("UserDefaultOptionsOverride", 0);
    }

    public long getDefaultPermissions()
    {
        // Read as a long, so a permission mask may be written in hex with an H suffix; "FFH" gives
        // 255.
        return         getLong("UserDefaultPermissions", GroupInfo.PermissionsInfo.pDefault);
    }

    public String getDefaultUserPassword()
    {
        return       getString("UserDefaultPassword", "");
    }

    public String getDefaultPhonePassword()
    {
        return       getString("UserDefaultPhonePassword", "");
    }

    public String getDefaultDeskPhoneNo()
    {
        return       getString("UserDefaultDeskPhoneNo", "");
    }

    public String getDefaultRingTone()
    {
        return       getString("UserDefaultRingTone", "Ring-Tone-01");
    }

    public boolean isUnavailabilityReason()
    {
        return       getBoolean("UserUnavailabilityReason", true);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  p o r t s
    //
    ///////////////////////////////////////////////////////////////////////////////

    public int getSignalPortNo()
    {
        // The port defaults in this section are plain decimals, but any of them may be given in
        // hex; "138AH" gives 5002.
        return         getInt("IPSignalPortNo", 5002);
    }

    public long getSignalRetryMillis()
    {
        return         getLong("SysSignalRetryMillis", 800);
    }

    public int getBaseSpeechPortNo()
    {
        return         getInt("IPBaseSpeechPortNo", 5100);
    }

    public int getBadgeAudioPortNo()
    {
        return         getInt("IPBadgeAudioPortNo", 5200);
    }

    public int getUpdaterPortNo()
    {
        return         getInt("IPUpdaterPortNo", 5400);
    }

    public int getUnicastBroadcastAudioPortNo()
    {
        return         getInt("IPUnicastBroadcastAudioPortNo", 5450);
    }

    public int getCountPacketsPerChunk()
    {
        return         getInt("TestPacketsPerChunk", 1);
    }

    public int getBaseAudioRecorderPortNo()
    {
        return         getInt("IPBaseAudioRecorderPortNo", 7200);
    }

    public int getPhoneListeningPortNo()
    {
        return         getInt("IPPhoneListeningPortNo", 5001);
    }

    public int getPhoneClientListeningPortNo()
    {
        return         getInt("IPPhoneClientListeningPortNo", 5006);
    }

    public int getRSIPListeningPortNo()
    {
        return         getInt("IPRSIPListeningPortNo", 5003);
    }

    public int getBasePhonePortNo()
    {
        return         getInt("IPBasePhonePortNo", 5300);
    }

    public int getBasePhoneClientPortNo()
    {
        // The default depends on VCGSupportSignalingOnly: 7700 when it is true, 6300 otherwise.
        // Both branches read the same key, so an explicit IPBasePhoneClientPortNo wins in either
        // case.
        if (getVCGSupportSignalingOnly())
            return         getInt("IPBasePhoneClientPortNo", 7700);

        return         getInt("IPBasePhoneClientPortNo", 6300);
    }

    /**
     * Named with "get" but returns a boolean; only "true" or "false", in any case, override the
     * false default.
     */
    public boolean getVCGSupportSignalingOnly()
    {
        return       getBoolean("VCGSupportSignalingOnly", false);
    }

    public int getConsoleListeningPortNo()
    {
        return         getInt("IPConsoleListeningPortNo", 5250);
    }

    public int getControlListeningPortNo()
    {
        return         getInt("IPControlListeningPortNo", 5251);
    }

    public boolean isSupportDualStack()
    {
        return       getBoolean("IPDualStackEnable", true); //Dual stack in default.
    }

    public double getVMIBroadcastInitialSilence()
    {
        return         getDouble("VMIBroadcastInitialSilence", 3.0);
    }

    public int getVMIListeningPortNo()
    {
        return         getInt("IPVMIListeningPortNo", 5005);
    }

    public boolean isEnableVMI()
    {
        return       getBoolean("IPVMIEnable", true);
    }

    public int getVMISecureListeningPortNo()
    {
        return         getInt("IPVMISecureListeningPortNo", 5007);
    }

    public boolean isEnableVMISecure()
    {
        return       getBoolean("IPVMISecureEnable", false);
    }

    public String getServerSSLKeyStoreURLString()
    {
        // The leading '/' resolves the resource from the classpath root, not from this class's
        // package. The default URL is built on every call, before the property is consulted.
        String sDefaultURL = getClass().getResource("/resources/.keystore").toString();
        // A configured SSLKeyStoreURLString replaces the classpath URL as plain text; it is not
        // checked to be a URL here.
        return getString("SSLKeyStoreURLString", sDefaultURL);
    }

    public String getIPv6BaseMulticastAddr()
    {
        return getString("IPv6BaseMulticastAddr", "ff1e:0cea::230:0");
    }

    public String getBaseMulticastAddr()
    {
        return       getString("IPBaseMulticastAddr", "230.230.0.0");
    }

    public int getMulticastRange()
    {
        // Read with getInt, so "1000H" also gives 4096.
        return         getInt("IPMulticastRange", 4096);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // messages
    //
    ///////////////////////////////////////////////////////////////////////////////

    public int getDaysToKeepMessages(int cDefault)
    {
        return         getInt("MsgDaysToKeep", cDefault);
    }

    public boolean isDisableSkipMessageResponse()
    {
        return       getBoolean("MsgDisableSkipMessageResponse", true);
    }

    public int getTimeToSweep()
    {
        return         getInt("MsgTimeToSweep", 0);
    }

    public long getSweepInterval()
    {
        return         getLong("TestSweepInterval", 0L);
    }

    public int getMaxMessageLength()
    {
        // MsgMaxMessageLength (60) and MsgMaxMaxMessageLength (180) are read independently;
        // nothing here keeps the first at or below the second.
        return         getInt("MsgMaxMessageLength", 60);
    }

    public int getMaxMaxMessageLength()
    {
        return         getInt("MsgMaxMaxMessageLength", 180);
    }

    public String getMessageEnunciateMode(String sDefault)
    {
        return       getString("MsgEnunciateMode", sDefault);
    }

    public String getMessageEnunciateModeSmartphone(String sDefault)
    {
        return       getString("MsgEnunciateModeSmartphone", sDefault);
    }

    public boolean isBlockVoiceMessages()
    {
        return       getBoolean("MsgDisableVoiceMessageNotifications", false);
    }

    public long getMessageAgingPeriod()
    {
        // -1 by default; negative values are returned as they are, with no range check here.
        return         getLong("MsgAgingPeriod", -1);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // vmi
    //
    ///////////////////////////////////////////////////////////////////////////////

    public String getVMIResponseMapping()
    {
        return       getString("VMIResponseMapping", "");
    }

    public String getVMITouchCallResponse()
    {
        return       getString("VMITouchCallResponse", "");
    }

    public String getVMITouchDNDResponse()
    {
        return       getString("VMITouchDNDResponse", "");
    }

    public String getVMITouchCallHoldResponse()
    {
        return       getString("VMITouchCallHoldResponse", "");
    }

    public long getVMIResponseTimeout(long iDefault)
    {
        return getLong("VMIResponseTimeout", iDefault);
    }

    public String getVMITimeoutResponse()
    {
        return       getString("VMITimeoutResponse", "");
    }

    public boolean isVMIBroadcastEnabled()
    {
        return       getBoolean("VMIBroadcastEnabled", false);
    }

    public boolean isVMIUnicastBroadcastEnabled()
    {
        return       getBoolean("VMIUnicastBroadcastEnabled", true);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // phone client
    //
    ///////////////////////////////////////////////////////////////////////////////

    public boolean isPhoneClientAutoAnswer()
    {
        // The key is T1000AutoAnswer, which does not follow the method name.
        return       getBoolean("T1000AutoAnswer", false);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  t e l e p h o n y
    //
    ///////////////////////////////////////////////////////////////////////////////

    public boolean isTelephonyEnabled()
    {
        return       getBoolean("TelEnabled", true);
    }

    public int getTelephonyInterface()
    {
        // The telephony integers here default to 0 when their key is absent or is not a whole
        // number.
        return         getInt("TelInterface", 0);
    }

    public int getTelephonyLines()
    {
        return         getInt("TelLines", 0);
    }

    public int getTelephonyProtocol()
    {
        return         getInt("TelProtocol", 0);
    }

    public int getTelephonyISDNProtocol()
    {
        return         getInt("TelISDNProtocol", 0);
    }

    public String getTelephonyCallingPartyNo()
    {
        return       getString("TelCallingPartyNo", "");
    }

    public int getTelephonyFraming()
    {
        return         getInt("TelFraming", 0);
    }

    public int getTelephonyLineCode()
    {
        return         getInt("TelLineCode", 0);
    }

    public String getTelephonyAreaCode()
    {
        return       getString("TelAreaCode", "");
    }

    public String getTelephonyLocalAccess()
    {
        // Because access codes are strings, leading zeros survive; "09" read through getInt would
        // come back as 9.
        return       getString("TelLocalAccess", "9");
    }

    public String getTelephonyLongDistanceAccess()
    {
        return       getString("TelLongDistanceAccess", "91");
    }

    public String getTelephonyVoiceMailAccess()
    {
        return       getString("TelVoiceMailAccess", "");
    }

    public String getTelephonySecurityPhoneNo()
    {
        return       getString("TelSecurityPhoneNo", "0");
    }

    public String getTelephonySystemPhoneNo()
    {
        return       getString("TelSystemPhoneNo", "");
    }

    public String getTelephonyGeniePhoneNo()
    {
        return       getString("TelGenieAccessPhoneNo", "");
    }

    public boolean isTelephonySevenDigit()
    {
        return       getBoolean("TelSevenDigit", false);
    }

    public String getTelephonyPINSetUp()
    {
        return       getString("TelPINSetUp", "");
    }

    public String getTelephonyDefaultPIN()
    {
        return       getString("TelDefaultPIN", "");
    }

    public String getTelephonyOutsidePageSetUp()
    {
        // The '%' codes in these setup strings are returned raw. getString does not call
        // expandEnv, so nothing here replaces them.
        return       getString("TelOutsidePageSetUp", "%N;%V%D");
    }

    public String getTelephonyInsidePageSetUp()
    {
        return       getString("TelInsidePageSetUp", "%N;%V%D");
    }

    public String getTelephonyOutsidePageSetUpDI()
    {
        return       getString("TelOutsidePageSetUpForDialIn", "%N;%X");
    }

    public String getTelephonyInsidePageSetUpDI()
    {
        return       getString("TelInsidePageSetUpForDialIn", "%N;%X");
    }

    public String getTelephonyOutsidePageSetUpDID()
    {
        return       getString("TelOutsidePageSetUpForDID", "%N;%I");
    }

    public String getTelephonyInsidePageSetUpDID()
    {
        return       getString("TelInsidePageSetUpForDID", "%N;%I");
    }

    public int getTelephonyExtensionLength()
    {
        return         getInt("TelExtensionLength", 0);
    }

    public int getTelephonyPagerNumberLength()
    {
        return         getInt("TelPagerNumberLength", 0);
    }

    public int getTelephonyDynamicPhoneLifetime()
    {
        return         getInt("TelDynamicPhoneLifetime", 7);
    }

    public int getTelephonyForcedDynamicPhoneLifetime()
    {
        return         getInt("TelForcedDynamicPhoneLifetime", 0);
    }

    public int getTelephonyDynamicPhoneAlertSpacing(int cDefault)
    {
        return         getInt("TelDynamicPhoneAlertSpacing", cDefault);
    }

    public int getTelephonyWarningInterval(int cDefault)
    {
        return         getInt("TelWarningInterval", cDefault);
    }

    public String getPhoneBroadcastCode()
    {
        return       getString("TelBroadcast", "666");
    }

    public String getGenieAccessCode()
    {
        // Because getString trims, a value made only of spaces becomes "" rather than the "#"
        // default.
        return       getString("TelGenieAccess", "#");
    }

    public boolean isAskForTelephonySite()
    {
        return       getBoolean("TelIsAskForSite", true);
    }

    public long getDTMFSpacing(long iDefault)
    {
        return         getLong("TelDTMFSpacing", iDefault);
    }

    public String getForcedCallerID()
    {
        return       getString("TelForcedCallerID", "");
    }

    public String getForcedDID()
    {
        return       getString("TelForcedDID", "");
    }

    public String getEntityPhoneNoPrefix(String sDefault)
    {
        return       getString("TelEntityPhoneNoPrefix", sDefault);
    }

    public boolean isVTSEarlyHangUp()
    {
        return       getBoolean("TelVTSEarlyHangUp", false);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //  e m a i l
    //
    ///////////////////////////////////////////////////////////////////////////////

    public String getMailServerType()
    {
        return       getString("MailServerType", "pop3");
    }

    public String getMailHost()
    {
        return       getString("MailHost", "");
    }

    public String getMailUserName()
    {
        return       getString("MailUserName", "");
    }

    public String getMailPassword()
    {
        return       getString("MailPassword", "");
    }

    public String getMailSMTPHost()
    {
        return       getString("MailSMTPHost", "");
    }

    public String getMailSMTPUserName()
    {
        return       getString("MailSMTPUserName", "");
    }

    public String getMailSMTPPassword()
    {
        return       getString("MailSMTPPassword", "");
    }

    public boolean isMailSMTPAuthentication()
    {
        return       getBoolean("MailSMTPAuthentication", true);
    }

    public int getMailCheckInterval()
    {
        // The check interval default, 30000, lies between the minimum (15000) and maximum (90000).
        // The three keys are read separately, and nothing here enforces that order for configured
        // values.
        return         getInt("MailCheckInterval", 30000);
    }

    public int getMaxMailCheckInterval()
    {
        return         getInt("MailMaxCheckInterval", 90000);
    }

    public int getMinMailCheckInterval()
    {
        return         getInt("MailMinCheckInterval", 15000);
    }

    public String getMailDefaultRecipient()
    {
        return       getString("MailDefaultRecipient", "");
    }

    public String getMailDomainName()
    {
        return       getString("MailDomainName", "");
    }

    public boolean isReturnEmailsWithInvalidRecipients()
    {
        return getBoolean("MailReturnEmailsWithInvalidRecipients", false);
    }

    public String getJavaMailProps()
    {
        // With delimiter parsing disabled, this comma-separated default and any configured
        // MailProps arrive as one string rather than a list.
        return       getString("MailProps", "pop3.connectiontimeout=60000,pop3.timeout=60000," +
                                         "imap.connectiontimeout=60000,imap.timeout=60000");
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // db
    //
    ///////////////////////////////////////////////////////////////////////////////

    public boolean isSqlDB()
    {
        return       getBoolean("DbMySQL", true);
    }

    public boolean isSQLGrammar()
    {
        return       getBoolean("DbMySQLGrammar", true);
    }

    public boolean isEmptyDB()
    {
        return       getBoolean("DbEmpty", false);
    }

    public String getLogin()
    {
        return       getString("Login", "");
    }

    public String getDbURL()
    {
        // SYVARIO_DB_URL in the environment is used first. When it is empty, the local MySQL URL
        // below is used. No property key is read for the URL.
        String sDBURL = saEnvValues[evSyvarioDBURL];

        if (sDBURL.equals("")) {
            // Used only while SYVARIO_DB_URL is empty.
            sDBURL = "jdbc:mysql://localhost:3306/syvario802_11";
        }

        return sDBURL;
    }

    public String getDbUserName()
    {
        return       getString("DbUserName", "nuance");
    }

    public String getDbDriver()
    {
        return       getString("DbDriver", "org.gjt.mm.mysql.Driver");
    }

    public String getDbPassword()
    {
        // The password comes from PKCrypto.getDBPassword, not from any property key, so no
        // password entry in the file is read here.
        return PKCrypto.getDBPassword();
    }

    public long getDbHeartRate(long msDefaultHeartRate)
    {
        return getLong("DbHeartRate", msDefaultHeartRate);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // logs
    //
    ///////////////////////////////////////////////////////////////////////////////

    public int getDebugLevel()
    {
        return getInt("DebugLevel", 2);
    }

    public int getReportMask()
    {
        // The mask may be written in binary with a B suffix, so "101B" gives 5.
        return         getInt("ReportMask", 1);
    }

    public String getLogDir()
    {
        // The default is built by getDefaultLogDir on each call, so it follows SYVARIO_DATA_DRIVE,
        // or SYVARIO_DRIVE when that is unset.
        return       getString("SysLogDir", getDefaultLogDir());
    }

    public String getJTAPILogLevel(String sDefault)
    {
        return       getString("SysJTAPILogLevel", sDefault);
    }

    public String getJTAPILogType(String sDefault)
    {
        return       getString("SysJTAPILogType", sDefault);
    }

    public String getBadgePropertiesDir()
    {
        // SysBadgePropertiesDir overrides the default under SYVARIO home /config.
        return       getString("SysBadgePropertiesDir", getDefaultBadgePropertiesDir());
    }

    public boolean isServerControllerSignalLogging()
    {
        return       getBoolean("ServerControllerSignalLogging", true);
    }

    public boolean isHeartbeatEnabled()
    {
        return       getBoolean("SysHeartbeatEnabled", false);
    }

    public boolean isCheckAutoLogin()
    {
        return       getBoolean("SysAutoCheckLogin", false);
    }

    public long getCheckAutoLoginPeriodSecs()
    {
        return         getLong("SysAutoCheckLoginPeriod", 0);
    }

    public long getAutoLoginTimeout(long cDefaultMillis)
    {
        return         getLong("SysAutoLoginTimeout", cDefaultMillis);
    }

    public double getLoginLicenseAlertThreshold(double dDefault)
    {
        return         getDouble("SysLoginLicenseAlertThreshold", dDefault);
    }

    public int getLoginLicenseAlertInterval(int cDefault)
    {
        return         getInt("SysLoginLicenseAlertInterval", cDefault);
    }

    public double getAppLicenseAlertThreshold(double dDefault)
    {
        return         getDouble("SysAppLicenseAlertThreshold", dDefault);
    }

    public int getAppLicenseAlertInterval(int cDefault)
    {
        return         getInt("SysAppLicenseAlertInterval", cDefault);
    }

    public int getADConnectionAlertInterval(int cDefault)
    {
        return getInt("SysADConnectionAlertInterval", cDefault);
    }

    public int getADSecondaryServerAlertInterval(int cDefault)
    {
        return getInt("SysADSecondaryServerAlertInterval", cDefault);
    }

    public long getADHeathCheckInterval(long cDefault)
    {
        return getLong("ADHeathCheckInterval", cDefault);
    }

    public long getADResponseTimeoutMillis(long cDefault)
    {
        return getLong("ADResponseTimeout", cDefault);
    }

    public int getADConnectTimeoutMillis(int cDefault)
    {
        return getInt("ADConnectTimeout", cDefault);
    }

    public boolean isHeartbeatTest()
    {
        return       getBoolean("TestHeartbeat", false);
    }

    public boolean isSweepTest()
    {
        return       getBoolean("TestSweep", false);
    }

    public long getSerialNoCheckInterval()
    {
        return       getLong("TestSerialNoCheckInterval", 0L);
    }

    public boolean isBatteryTest()
    {
        return       getBoolean("TestBattery", false);
    }

    public boolean isSingleAction()
    {
        return       getBoolean("TestSingleAction", false);
    }

    public int getCountSpeechPorts()
    {
        // -1 when absent or unparsable, a value no count of ports can equal.
        return         getInt("TestSpeechPorts", -1);
    }

    public boolean createTestUsers()
    {
        return       getBoolean("TestCreateUsers", false);
    }

    public boolean isDemo()
    {
        return       getBoolean("TestDemo", false);
    }

    public boolean isDemo2()
    {
        return       getBoolean("TestDemo2", false);
    }

    public boolean bCheckMissingPrompts()
    {
        return       getBoolean("TestCheckMissingPrompts", false);
    }

    public boolean isMuLaw()
    {
        return       getBoolean("TestMuLaw", false);
    }

    public boolean isIgnoreVersions()
    {
        return       getBoolean("TestIgnoreVersions", false);
    }

    public boolean isRenumberOnRestore()
    {
        return       getBoolean("TestRenumberOnRestore", false);
    }

    public int getVCL(int iDefault)
    {
        return         getInt("SysForcedVCL", iDefault);
    }

    public boolean isG2()
    {
        return       getBoolean("TestGen2", false);
    }

    public double getOverall()
    {
        // The default is the float literal -1f, widened to -1.0.
        return         getDouble("VPOverall", -1f);
    }

    public int getMinUtts()
    {
        return         getInt("VPNumUtts", 3);
    }

    public boolean isAdaptationActive()
    {
        return       getBoolean("VPAdaptationActive", false);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // logging
    //
    ///////////////////////////////////////////////////////////////////////////////

    public int getLogLevel()
    {
        return         getInt("LogLevel", 1);
    }

    public boolean isAutoMailLogs()
    {
        return       getBoolean("LogAutoMail", false);
    }

    public boolean isAutoMailLogsOnlyOnRestart()
    {
        return       getBoolean("LogAutoMailOnlyOnRestart", false);
    }

    public String getLogRecipient1()
    {
        return       getString("LogAutoMailRecipient1", "");
    }

    public String getLogRecipient2()
    {
        return       getString("LogAutoMailRecipient2", "");
    }

    public int getMaxLogLines()
    {
        // The main log defaults to 250000 lines and 100 files; the report log reads its own keys,
        // with 50000 and 150.
        return         getInt("LogMaxLines", 250000);
    }

    public int getMaxLogFiles()
    {
        return         getInt("LogMaxFiles", 100);
    }

    public int getMaxReportLogLines()
    {
        return         getInt("ReportLogMaxLines", 50000);
    }

    public int getMaxReportLogFiles()
    {
        return         getInt("ReportLogMaxFiles", 150);
    }

    public String getRecResultsLogFilter()
    {
        return       getString("ReportRecResultsFilterSet", "");
    }

    public String getCallInfoWeights(String sDefault)
    {
        return       getString("SysCallCountWeights", sDefault);
    }

    public int getMaxFreqDepts(int cDefaultMaxFreqDepts)
    {
        return         getInt("SysMaxFrequentDepts", cDefaultMaxFreqDepts);
    }

    public int getMinFreqCalls(int cDefaultMinFreqCalls)
    {
        return         getInt("SysMinFrequentCalls", cDefaultMinFreqCalls);
    }

    public long getFreqCallsPeriod(long cDefaultFreqCallsPeriod)
    {
        return         getLong("SysFrequentCallsPeriod", cDefaultFreqCallsPeriod);
    }

    public int getMaxProbRatio(int cDefaultMaxProbRatio)
    {
        return         getInt("SysMaxProbRatio", cDefaultMaxProbRatio);
    }

    public double getProbSpelling(double dDefault)
    {
        return         getDouble("SysSpellingProbability", dDefault);
    }

    public double getProbUserNameSpelling(double dDefault)
    {
        return         getDouble("SysUserNameSpellingProbability", dDefault);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // stats
    //
    ///////////////////////////////////////////////////////////////////////////////

    public boolean isStatsEnabled()
    {
        return       getBoolean("StatsEnabled", true);
    }

    /**
     * The kitchen sink statistics.
     *
     * 30 minute moving window.
     */
    public int getStatsWindowMins()
    {
        return         getInt("StatsWindowMins", 30);
    }

    /**
     * The period in seconds for which we're
     * going to write out the moving statistics.
     *
     * 60 seconds.
     */
    public int getStatsPeriodSecs()
    {
        return         getInt("StatsPeriodSecs", 60);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // backup & restore
    //
    ///////////////////////////////////////////////////////////////////////////////

    public boolean areHints()
    {
        return       getBoolean("TestHints", true);
    }

    public boolean arePhoneClientHints()
    {
        return       getBoolean("TestPhoneClientHints", false);
    }

    public boolean isBackupEnabled()
    {
        return       getBoolean("BackupEnabled", true);
    }

    public int getBackupFrequency()
    {
        return         getInt("BackupFrequency", 1);
    }

    public long getBackupTime()
    {
        return         getLong("BackupTime", 0L);
    }

    public int getBackupMaxFiles()
    {
        return         getInt("BackupMaxFiles", 10);
    }

    public boolean isRestore()
    {
        // Restore, RestoreAuto and Backup are separate keys; nothing here prevents Restore and
        // Backup from both being true.
        return       getBoolean("Restore", false);
    }

    public boolean isAutoRestore()
    {
        return       getBoolean("RestoreAuto", true);
    }

    public boolean isBackup()
    {
        return       getBoolean("Backup", false);
    }

    public String getRestoreFile()
    {
        return       getString("RestoreFile", "");
    }

    public int getRestoreSession()
    {
        return         getInt("RestoreSession", 0);
    }

    ///////////////////////////////////////////////////////////////////////////////

    public int getControlPanelRefreshInterval()
    {
        return         getInt("TestControlPanelRefreshInterval", 50);
    }

    public boolean isControlPanelOutOfProcess()
    {
        return       getBoolean("ControlPanelOutOfProcess", true);
    }

    public boolean isLogControlPanelMemory()
    {
        return       getBoolean("TestLogControlPanelMemory", false);
    }

    public boolean isLogMRCP()
    {
        return       getBoolean("TestLogMRCP", false);
    }

    public boolean isLogAllEvents()
    {
        return       getBoolean("TestLogAllEvents", false);
    }

    public boolean isMonitorLongDispatch()
    {
        return       getBoolean("ServerQMonitorLongDispatchEnabled", false);
    }

    public int getMonitorLongDispatchThreshold()
    {
        return         getInt("ServerQLongDispatchThreshold", 5000);
    }

    public boolean isServerControllerLogging()
    {
        return       getBoolean("ServerControllerLogEnabled", true);
    }

    public int getMaxServerControllerLogLines()
    {
        // The controller log has its own limits, 100000 lines and 100 files, separate from
        // LogMaxLines and LogMaxFiles.
        return         getInt("ServerControllerLogMaxLines", 100000);
    }

    public int getMaxServerControllerLogFiles()
    {
        return         getInt("ServerControllerLogMaxFiles", 100);
    }

    ///////////////////////////////////////////////////////////////////////////////

    public boolean isSP5()
    {
        return       getBoolean("TestSP5", false);
    }

    public long getB3000MACAddrLow(long iDefault)
    {
        // MAC bounds are easiest to write in hex: "FFFFFFFFFFFFH" parses to 281474976710655. A hex
        // value ending in B needs the H, because "1B" alone is read as binary 1.
        return         getLong("B3000MACAddrLow", iDefault);
    }

    public long getB3000MACAddrHigh(long iDefault)
    {
        return         getLong("B3000MACAddrHigh", iDefault);
    }

    public long getB3000NMACAddrLow(long iDefault)
    {
        return         getLong("B3000NMACAddrLow", iDefault);
    }

    public long getB3000NMACAddrHigh(long iDefault)
    {
        return         getLong("B3000NMACAddrHigh", iDefault);
    }

    public long getGen5MACAddrLow(long iDefault)
    {
        return         getLong("Gen5MACAddrLow", iDefault);
    }

    public long getGen5MACAddrHigh(long iDefault)
    {
        return         getLong("Gen5MACAddrHigh", iDefault);
    }

    public long[] getM1000MACAddrRangesLow(long[] iaDefault)
    {
        // Each comma-separated element is parsed on its own, so "1000H,2000H" gives {4096, 8192}.
        // An element that fails to parse becomes 0; it does not make the whole call return
        // iaDefault.
        return         getLongArray("M1000MACAddrRangesLow", iaDefault);
    }

    public long[] getM1000MACAddrRangesHigh(long[] iaDefault)
    {
        // The low and high lists are separate keys; nothing here checks that they have the same
        // length.
        return         getLongArray("M1000MACAddrRangesHigh", iaDefault);
    }

    ///////////////////////////////////////////////////////////////////////////////

    public boolean isRecentCallHistory()
    {
        return       getBoolean("TestRecentCallHistory", false);
    }

    public boolean isReadJITFromFile()
    {
        return       getBoolean("TestReadJITFromFile", false);
    }

    public boolean isDeptProbabilities()
    {
        return       getBoolean("TestDeptProbabilities", false);
    }

    public boolean isEnableFreqDepts()
    { return       getBoolean("SysEnableFrequentDepts", true);
    }

    public boolean isEnableFreqDeptsUI()
    {
        // Reads the same SysEnableFrequentDepts key as isEnableFreqDepts, so the two agree for the
        // same configuration state.
        return isEnableFreqDepts();
    }


    public boolean isEnableUnitsUI()
    {
        return getBoolean("TestEnableUnits", false);
    }

    public boolean isEnableIndexCommit()
    {
        return       getBoolean("TestEnableIndexCommit", false);
    }

    public String getFreqDeptRecParms(String sDefault)
    {
        return       getString("SysFreqDeptRecParms", sDefault);
    }

    public long getPingInterval(long iDefault)
    {
        // The three ping intervals read separate keys with caller-supplied defaults; none falls
        // back to another.
        return getLong("SysPingIntervalMillis", iDefault);
    }

    public long getApplePingInterval(long iDefault)
    {
        return getLong("SysApplePingIntervalMillis", iDefault);
    }

    public long getAndroidPingInterval(long iDefault)
    {
        return getLong("SysAndroidPingIntervalMillis", iDefault);
    }

    public boolean isDisableSmartphoneService()
    {
        return       getBoolean("TestDisableSmartphoneService", false);
    }

    public boolean is42SP2DialSignaling()
    {
        return       getBoolean("Test42SP2DialSignaling", true);
    }

    public boolean isDownloadLabel()
    {
        return       getBoolean("TestDownloadLabel", true);
    }

    public boolean isCustomMessageTones()
    {
        return       getBoolean("TestCustomMessageTones", true);
    }

    public long getAppExpireTime(long iDefault)
    {
        return       getLong("TestAppExpireTime", iDefault);
    }

    public int getClientConfigKeyLifetime(int iDefault)
    {
        return       getInt("TestClientConfigKeyLifetime", iDefault);
    }

    public int getClientConfigKeyLifetime()
    {
        // Both overloads read TestClientConfigKeyLifetime; this one fixes the default at 2 * 24 *
        // 60 = 2880.
        return       getInt("TestClientConfigKeyLifetime", 2 * 24 * 60);
    }

    public boolean isDisableDND()
    {
        return       getBoolean("SysDisableDND", false);
    }

    public boolean isDisableSmartPhoneDND()
    {
        return       getBoolean("SysDisableSmartPhoneDND", false);
    }

    public boolean isRecordReminderPrompt()
    {
        return getBoolean("RecordReminderPrompt", true);
    }

    public boolean isKeepExtraneousFilesDuringSync()
    {
        return getBoolean("KeepExtraneousFilesDuringSync", true);
    }

    public boolean isMotoMessageChimeThroughSpeaker()
    {
        return
            getBoolean("SysMotoChimeThroughSpeaker", false);
    }

    public boolean isCareCoordinatorEnabled()
    {
        return
            getBoolean("SysCareCoordinator", false);
    }

    public int getKeepJITGrammarsThreshold()
    {
        return getInt("KeepJITGrammarsThreshold", 50);
    }


    public boolean isEVSIntegrationEnabled() {
        return getBoolean("EVSIntegration", true);
    }

    public boolean isCallForwardNotificationEnabled()
    {
        return getBoolean("CallForwardNotificationEnabled", true);
    }

    public String getSuppressAlertClientID()
    {
        return getString("SuppressAlertClientID", "CWE");
    }

    public boolean isAddToMultipleGroupsReminderPromptEnabled()
    {
        return getBoolean("AddToMultipleGroupsReminderPrompt", false);
    }

    public long getCloseAllSpeechPortsTimeoutMillis(long iDefault)
    {
        return getLong("CloseAllSpeechPortsTimeoutMillis", iDefault);
    }

    public double getPhoneGoodDayPromptDelaySecs(double dDefault)
    {
        return getDouble("PhoneGoodDayPromptDelay", dDefault);
    }

    public int getMaxDBUpdateQThreshold(int iDefault)
    {
        return getInt("MaxDBUpdateQThreshold", iDefault);
    }

    public int getReminderPostIntervalMillis(int iDefault)
    {
        return getInt("ReminderPostIntervalMillis", iDefault);
    }

    public int getWaitForAnswerMaxBeeps()
    {
        return getInt("SysWaitForAnswerMaxBeeps", 5);
    }

    public boolean isRouteEMailToVMP()
    {
        return getBoolean("RouteEMailToVMP", true);
    }

    public String getBadgeLocaleOverride(String sDefault)
    {
        return getString("BadgeLocaleOverride", sDefault);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // utility
    //
    ///////////////////////////////////////////////////////////////////////////////

    private void loadCommandLine(String[] saArgs)
    {
        // Only the first argument is read, and later elements are ignored. A null array would
        // throw NullPointerException at the length check.
        if (saArgs.length > 0) {
            parseAndLoad(saArgs[0]);
        }
    }

    private void loadEnvProperties() {
        // An unset SYVARIO_PROPERTIES is "", which contains no '=' and so loads nothing.
        parseAndLoad(getSyvarioProperties());
    }

    /**
     * Parses comma-separated key=value pairs and stores each through setProperty, which replaces
     * any earlier value for that key. "A=1,B=2" sets A to "1" and B to "2" in two passes. Keys are
     * stored untrimmed, so " A=1" sets the key " A", which a lookup of "A" will not find.
     */
    private void parseAndLoad(String sProps)
    {
	for (;;) {
	    // Each pass looks for the '=' of the current pair; a remainder without one, such as "junk"
	    // in "A=1,junk", ends parsing.
	    int iEquals = sProps.indexOf('=');

	    if (iEquals == -1) {
		break;
	    }

	    String sKey = sProps.substring(0, iEquals);
	    // The comma is searched from the start of the remainder, not after the '=', so a key must
	    // not contain a comma.
	    int    iComma = sProps.indexOf(',');
	    String sValue;

	    if (iComma == -1) {
		sValue = sProps.substring(iEquals + 1);
	    } else {
		// The value runs from just after the first '=' up to the comma, so "K=a=b,L=c" gives K the
		// value "a=b".
		sValue = sProps.substring(iEquals + 1, iComma);
	    }

	    // The value is stored untrimmed; getString trims it when it is read.
	    setProperty(sKey, sValue);

	    if (iComma == -1) {
		break;
	    }

	    // Drops the pair and its comma, and the loop restarts on the rest, "B=2" in the "A=1,B=2"
	    // example.
	    sProps = sProps.substring(iComma + 1);
	}
    }

    public String getString(String sKey)
    {
        // The null default lets getInt and the other typed readers tell an absent key from a
        // present one.
        return getString(sKey, null);
    }

    @Override
    public String getString(String sKey, String sDefault)
    {
        String sValue = super.getString(sKey, sDefault);

        // Trimming applies to the default too: getString("X", " a ") returns "a" when X is absent.
        // It also lets " 42 " parse as 42 and " TRUE " match in getBoolean.
        if (sValue == null)
            return null;
        else
            return sValue.trim();
    }

    //
    // converts hex (#H), binary (#B), or decimal values to integer (32-bit)
    //
    public int getInt(String sKey, int iDefault)
    {
        // An absent key gives null here and skips parsing entirely.
        String sValue = getString(sKey);
        int    iValue;

        if (sValue != null) {
            try {
                int iRadix;

                // The suffix test is case-sensitive: "1fH" is hex 31, but "1fh" stays radix 10,
                // fails, and gives iDefault.
                if (sValue.endsWith("H"))
                {
                    iRadix = 16;
                    sValue = sValue.substring(0, sValue.length() - 1);
                }
                else if (sValue.endsWith("B"))
                {
                    // A hex value ending in B needs the H: "1BH" is 27, "1B" is read as binary 1,
                    // and "2B" fails and gives iDefault.
                    iRadix = 2;
                    sValue = sValue.substring(0, sValue.length() - 1);
                }
                else
                    iRadix = 10;

                // Integer.parseInt accepts a sign, so "-1" and "-1H" both give -1. Values outside
                // the int range, such as "FFFFFFFFH" (4294967295), throw and return iDefault
                // rather than wrapping.
                iValue = Integer.parseInt(sValue, iRadix);
            }
            catch (NumberFormatException e) {
                // Empty strings also land here: a blank value, or "H" on its own once the suffix
                // is removed.
                iValue = iDefault;
            }
        }
        else
            iValue = iDefault;

        return iValue;
    }

    //
    // converts hex (#H), binary (#B), or decimal values to long (64-bit)
    //
    public long getLong(String sKey, long iDefault)
    {
        String sValue = getString(sKey);

        // An absent key returns iDefault without parsing; a present one goes through parseLong,
        // the same parser getLongArray uses.
        return (sValue == null) ? iDefault : parseLong(sValue, iDefault);
    }

    private long[] getLongArray(String sKey, long[] iaDefault)
    {
        String sValue = getString(sKey);

        // Only an absent key uses iaDefault; a present but empty value is still passed to
        // StringSet.fromDelimited.
        if (sValue == null)
            return iaDefault;

        StringSet ss = StringSet.fromDelimited(sValue, ",");

        // The array has one slot per element of the set, filled in the set's order.
        long[] ia = new long[ss.size()];

        for (int i = 0; i < ss.size(); i++)
            ia[i] = parseLong(ss.elementAt(i), 0L);

        return ia;
    }

    private long parseLong(String sValue, long iDefault)
    {
        long iValue;

        try {
            int iRadix;

            // The suffix rules match getInt's, but over the long range: "FFFFFFFFH" is 4294967295
            // here, while getInt rejects it.
            if (sValue.endsWith("H")) {
                iRadix = 16;
                sValue = sValue.substring(0, sValue.length() - 1);
            }
            else if (sValue.endsWith("B")) {
                iRadix = 2;
                sValue = sValue.substring(0, sValue.length() - 1);
            }
            else
                iRadix = 10;

            // Long.parseLong throws for anything beyond the long range, so such a value also gives
            // iDefault.
            iValue = Long.parseLong(sValue, iRadix);
        }
        catch (NumberFormatException e) {
            iValue = iDefault;
        }

        return iValue;
    }

    public double getDouble(String sKey, double dDefault)
    {
        String sValue = getString(sKey);
        double dValue;

        if (sValue != null) {
            try {
                // H and B suffixes are not handled, so "10H" falls back to dDefault;
                // Double.parseDouble does accept forms such as "1e3" and "2.5".
                dValue = Double.parseDouble(sValue);
            }
            catch (NumberFormatException e) {
                dValue = dDefault;
            }
        } else
            dValue = dDefault;

        return dValue;
    }

    public boolean getBoolean(String sKey, boolean bDefault)
    {
        String sValue = getString(sKey);

        if (sValue != null) {
            // Only the words true and false, in any letter case, are recognized; "yes", "1" or ""
            // fall through to bDefault.
            if (sValue.equalsIgnoreCase("true"))
                return true;
            else if (sValue.equalsIgnoreCase("false"))
                return false;
        }

        return bDefault;
    }

    private static String[] getEnvValues(String[] saEnvVars) {
        // One slot per name, in the same order, so each ev index lines up with both arrays.
        String[] saValues = new String[saEnvVars.length];

        for (int i = 0; i < saEnvVars.length; i++) {
            String sValue = getEnv(saEnvVars[i]);
            // Unset variables become "", so no entry of the returned array is null.
            saValues[i] = (sValue == null) ? "" : sValue;
        }

        return saValues;
    }

    public static String getEnv(String sEnv) {
		// System.getenv returns null for an unset variable; getEnvValues turns that into "".
		return System.getenv(sEnv);
    }

    public static String getEnvValue(String sEnvVar) {
        // Only names listed in saEnvVars can be looked up, and the value comes from the class-load
        // snapshot, not a fresh System.getenv call.
        int iVar = Util.findStringInArray(sEnvVar, saEnvVars);

        // If execution continues past this check with iVar equal to -1, the array access below
        // throws ArrayIndexOutOfBoundsException.
        Debug.assertx(iVar != -1);
        return saEnvValues[iVar];
    }

    /**
     * Replaces each %NAME% with the cached value of that variable, and repeats until no pair of
     * '%' remains. With SYVARIO_DRIVE "D:", "%SYVARIO_DRIVE%/syvario" becomes "D:/syvario". A single
     * unmatched '%' is left in place. Any NAME must be one of saEnvVars, because getEnvValue is
     * used for each lookup.
     */
    public static String expandEnv(String s) {
        int iFirst, iLast;
        String sEnvVar;

        // The search restarts from the start of the string each time, so a '%' pair brought in by
        // a substituted value is expanded as well. "%%" yields an empty name, which is also passed
        // to getEnvValue.
        while ((iFirst = s.indexOf('%')) != -1 && (iLast = s.indexOf('%', iFirst + 1)) != -1) {
            sEnvVar = s.substring(iFirst + 1, iLast);
            // Both '%' signs are removed together with the name: with drive "D:",
            // "a%SYVARIO_DRIVE%b" becomes "aD:b".
            s = s.substring(0, iFirst) + getEnvValue(sEnvVar) + s.substring(iLast + 1);
        }

        return s;
    }

    //
    // log queue and log serialization
    //
    public int getLogQueueDiscardHighLimit()
    {
        // The high limit is kept above the low limit by at least a ninth of it, computed with
        // integer division.
        int lwm = getLogQueueDiscardLowLimit();
        // lwm / 9 truncates: with the default 3000 this is 3000 + 333 = 3333.
        int inflatedLwm = lwm + (lwm/9);

        int hwm = getInt("LogQueueDiscardHighLimit", DISCARD_HWM);
        // With LogQueueDiscardHighLimit=3000 and the low default of 3000, 3000 <= 3333 and 3333 is
        // returned; with the high default of 4000, the configured value stands.
        return hwm <= inflatedLwm ? inflatedLwm : hwm;
    }

    public int getLogQueueDiscardLowLimit()
    {
        int lwm = getInt("LogQueueDiscardLowLimit", DISCARD_LWM);
        // Zero or negative values are replaced by 3000, so the low limit returned is always
        // positive; an unparsable value has already become 3000 inside getInt.
        return lwm <= 0 ? DISCARD_LWM : lwm;
    }

    public int getOffNetworkSweepIntervalSeconds(int defaultValue) 
    {
        return getInt("OffNetworkSweepIntervalSeconds", defaultValue);
    }

    public boolean isDisambiguateSimilarNBest() {
        return getBoolean("SysDisambiguateSimilarNBest", false);
    }

    /**
     * Number of letters away from the first known letter to delete when disambigating
     */
    public int getDisambiguateSimilarNBestNumChars(int defaultValue) {
        return getInt("SysDisambiguateSimilarNBestNumChars", defaultValue);        
    }
}
