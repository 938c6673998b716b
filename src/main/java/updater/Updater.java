package updater;

import com.syvario.common.stream.ProtocolDataInputStream;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Debug;
import server.Server;
import server.ServerConfig;
import server.Signal;
import server.UDPSignalStream;

import util.Util;

/**
 * The BCU-Updater.
 *
 * Updates stuff and also takes care of version checks.
 *
 */
public class Updater extends UDPSignalStream
    {
    private static final Logger log = LoggerFactory.getLogger(Updater.class);

    /**
     * Versions of the VCS server.
     */
    private static final int cVCL4Dot1SPx = 1; // 4.1 service packs
    private static final int cVCL5_2_2 = 2; // versions 5.2.2 and above
    private static final int iDefaultVCL = cVCL5_2_2;
    /**
     * 0xFFFF asks the badge to run the update in the foreground.
     */
    private static final int cVCLForceForegroundUpdate = 0xFFFF;

    private static final String sFCIDir = "/config/fci";
    private static final String sBPDir = "/config";
    private final int cPeerPortTxRx = 5401; // peer updater send and receive port

    /**
     * Set by the constructor; get() returns whichever Updater was built last.
     */
    static Updater upd; // There can be only one.
    static DeviceMgr dm; // device manager for Gen3 SmartBadge devices
    InetAddress ina; // incoming signal InetAddress

    private Server s; // the Server
    private FCI[] fcia; // the full collection of fci's
    private ScriptFile sf; // the scriptfile
    private String sFullFCIDir; // full pathname of FCI directory
    private String sFullBPDir; // full pathname of BadgeProperties directory
    private int iFirmwareVersion; // the version for the fci's (also the badge firmware)
    private int iPropertyVersion; // the property version
    private int iVersion; // the version word; iPropertyVersion:16 iFirmwareVersion:16
    private boolean bIgnoreVersions; // true if we ignore version mismatches anyway
    private boolean bStarted; // true if start has been called
    private boolean bIgnoreSuppressFirmwareDownload; // true if we ignore setting of the suppress firmware download flag
    private int iVCL; // the VCS Compatibility Level
    private UpdateSignalsMgr usm;

    /**
     * Constructs the Updater.
     *
     * @param s the Server.
     */
    public Updater(Server s)
        {
        // The same port number is used on both sides of the stream.
        super("UpdaterSignalStream", s.getConfig().getUpdaterPortNo(), s.getConfig().getUpdaterPortNo(), false);
        this.s = s;
        // Arguments are parsed here because UpdateSignalsMgr.start() reads them through
        // Arguments.get().
        Arguments.parse(null);

        upd = this;
        dm = new DeviceMgr();
        }

    /**
     * Get the updater. (Valid for use only after the updater is instantiated
     * and started.)
     *
     * @return the updater.
     */
    public static Updater get()
        {
        return upd;
        }

    /**
     * Starts the Updater.
     *
     * On the first call this loads the fci files and starts listening; later
     * calls reload the properties only.
     *
     */
    public synchronized void start()
        {
        ServerConfig sc = s.getConfig();
        iVCL = sc.getVCL(iDefaultVCL);

        // On a restart only the properties are reloaded; the firmware version and directories from
        // the first call are kept.
        if (bStarted)
            {
            sf = new ScriptFile(sFullBPDir, sc.getBadgeLocaleOverride(ServerConfig.getPrimaryLocale())); // new props
            iPropertyVersion = sf.getPropsVersion();
            // The property version goes in the high 16 bits. Example: property 3 with firmware
            // 0x105 gives 0x00030105.
            iVersion = (iPropertyVersion << 16) | iFirmwareVersion;

            log.info("Restarting updater. iFirmwareVersion=" + iFirmwareVersion
                     + " iPropertyVersion=" + iPropertyVersion + " iVersion=" + iVersion);
            print();
            }
        else
            {
            sFullFCIDir = ServerConfig.getSyvarioHome() + sFCIDir;
            sFullBPDir = ServerConfig.getSyvarioHome() + sBPDir;

            fcia = FCI.loadAll(sFullFCIDir);
            sf = new ScriptFile(sFullBPDir, sc.getBadgeLocaleOverride(ServerConfig.getPrimaryLocale()));

            // The firmware version comes from the last FCI loaded, masked to 12 bits; for example,
            // minor 0x1234 gives 0x234. An empty array throws here.
            iFirmwareVersion = fcia[fcia.length - 1].getMinorVersion() & 0xFFF;
            iPropertyVersion = sf.getPropsVersion();
            iVersion = (iPropertyVersion << 16) | iFirmwareVersion;
            bIgnoreVersions = sc.isIgnoreVersions();
            bIgnoreSuppressFirmwareDownload = sc.isIgnoreSuppressFirmwareDownload();
            log.info("Starting updater. iFirmwareVersion=" + iFirmwareVersion
                     + " iPropertyVersion=" + iPropertyVersion + " iVersion=" + iVersion);
            print();
            // Listening starts only once. bStarted is set afterwards, so a failure above leaves
            // the next call on this path.
            start(s.getQ());
            bStarted = true;
            }

        // Every call, restarts included, builds and starts a new manager with its own writer
        // threads. postSignal uses the newest one.
        usm = new UpdateSignalsMgr(this);
        usm.start();

        dm.start(sc.getBadgeLocaleOverride(ServerConfig.getPrimaryLocale()));
        }

    /**
     * @return the working directory for the updater.
     */
    public String getWorkingDirectory()
        {
        return sFullBPDir;
        }

    /**
     * The concatenated property and fci file versions which the BCU-Updater represents.
     *
     * @return the version of the BCU-Updater represents.
     */
    public int getVersion()
        {
        return iVersion;
        }

    /**
     * Get the updater firmware version (fci file version).
     *
     * @return the firmware version
     */
    public int getFirmwareVersion()
        {
        return iFirmwareVersion;
        }

    /**
     * Checks to see if a remote PC is version mismatch:
     *
     * @param iBadgeVersion the remote PCs version
     *
     * @return true if the badge version is a mismatch
     */
    public boolean isVersionMismatch(int iBadgeVersion)
        {
        if (log.isTraceEnabled())
            log.trace("In isVersionMismatch with iBadgeVersion = " + Util.toHexFromInt(iBadgeVersion));

        return checkIsVersionMismatch(iBadgeVersion);
        }

    /**
     * Get the version word for version signals: the force-foreground-update level
     * if the suppress-download flag is ignored, otherwise the configured VCS
     * compatibility level (VCL).
     *
     * @return the version word
     */
    public int getVersionSignalVersionWord()
        {
        return bIgnoreSuppressFirmwareDownload ? cVCLForceForegroundUpdate : iVCL;
        }

    /**
     * Get an appropriate version-signal VCL for the badge at the other end of the
     * connection. If it is non-RTP, we send the force-foreground-update VCL to
     * ensure it starts the update process. When it is an RTP device, send the
     * normal VCL based on our configuration.
     *
     * The protocol version in the badge version word determines if it is RTP or non-RTP.
     *
     * @param iBadgeVersion the badge version word
     * @return the version word
     */
    public int getVersionSignalVersionWord(int iBadgeVersion)
        {
        // NON-RTP (also Gen1)
        int iBadgeProtocol = (iBadgeVersion & 0xC00) >> 10;

        // Protocol bits 10-11: 0x0400 gives 1 (RTP), and 0x0000 gives 0 (non-RTP or Gen1).
        if (iBadgeProtocol < 1) // Gen1 and non-RTP devices
            return cVCLForceForegroundUpdate;
        else // RTP devices
            return getVersionSignalVersionWord();
        }

    /**
     * Get whether a remote PC is Gen1.
     *
     * @param iBadgeVersion the badge version word
     * @return true if the device code is Gen1
     */
    public static boolean isGen1(int iBadgeVersion)
        {
        // A version word of exactly 1 is never Gen1, even though its device code bits are 0.
        if (iBadgeVersion == 1)
            return false;
        // The device code is bits 12-14; 0 means Gen1.
        int iBadgeDeviceCode = (iBadgeVersion & 0x7000) >> 12;
        return (iBadgeDeviceCode == 0);
        }

    /**
     * Determines if the badge with iBadgeVersion is a version mismatch (or not).
     *
     * A badge version of 1 and unknown device codes are never a mismatch.
     *
     * @param iBadgeVersion the remote PCs version
     *
     * @return true if the badge version is a mismatch
     */
    private boolean checkIsVersionMismatch(int iBadgeVersion)
        {
        // The check runs only when the server is ready or the cluster is in sync mode.
        if (!s.isReady() && !s.getClusterMan().isSyncMode())
            return false; // We're in limbo or other cluster mode (but badges can come in).

        // A version word of 1 is never a mismatch, whatever the other checks say.
        if (iBadgeVersion == 1)
            return false;

        if (!checkIVMAllVersions(iBadgeVersion))
            return false; // versions ignored or download suppressed

        // We need to differentiate by the expanded bit mapping code.
        int iBadgeDeviceCode = (iBadgeVersion & 0x7000) >> 12;

        // Only the listed device codes can be a mismatch; unknown codes fall through to false.
        switch (iBadgeDeviceCode)
            {
            case 0: // Gen1
                return checkIVMGen1(iBadgeVersion);
            case 1: // Gen3
            case 2: // Gen3M
            case 4: // Gen5
            case 5: // Gen5M
                return checkIVMGenN(iBadgeVersion);
            default:
                break;
            }
        return false; // future device codes shouldn't be a mismatch.
        }

    /**
     * Check version aspects that are independent of Gen1 or GenN
     * device differences. Returns false if the badge should not be set as a version
     * mismatch (no matter what).
     *
     * @param iBadgeVersion the badge version word
     * @return false if the badge must not be treated as a mismatch
     */
    private boolean checkIVMAllVersions(int iBadgeVersion)
        {
        if (bIgnoreVersions)
            return false;

        // See if the suppress bit is set. If so, we don't do anything.
        if ((iBadgeVersion & 0x8000) != 0 && !bIgnoreSuppressFirmwareDownload)
            return false; // 1 means suppress downloading of firmware

        return true;
        }

    /**
     * Check versions for a Gen1 badge.
     *
     * @param iBadgeVersion the remote PCs version
     *
     * @return true if the firmware or property versions differ
     */
    private boolean checkIVMGen1(int iBadgeVersion)
        {
        // This is an arithmetic shift, so a word with bit 31 set yields a negative property
        // version. Example: 0x00030105 gives property 3 and firmware 0x105.
        int iBadgePropertyVersion = (iBadgeVersion & 0xFFFF0000) >> 16;
        int iBadgeFirmwareVersion = iBadgeVersion & 0xFFF;

        if (iBadgeFirmwareVersion != iFirmwareVersion)
            {
            log.info("Badge firmware mismatch.  Firmware version=" + iFirmwareVersion
                     + " BadgeFirmwareVersion=" + iBadgeFirmwareVersion);
            return true;
            }
        // Property versions are compared only when both are non-zero; a zero on either side means
        // no property check.
        if (iPropertyVersion != 0 && iBadgePropertyVersion != 0)
            {
            if (iPropertyVersion != iBadgePropertyVersion)
                log.info("Badge property mismatch.  PropertyVersion=" + iPropertyVersion
                         + " BadgePropertyVersion=" + iBadgePropertyVersion);
            return (iPropertyVersion != iBadgePropertyVersion);
            }
        return false;
        }

    /**
     * Check version mismatch for a Gen3 or Gen5 SmartBadge device.
     *
     * @param iBadgeVersion the badge version word
     * @return true if the badge version is a mismatch
     */
    private boolean checkIVMGenN(int iBadgeVersion)
        {
        // We need to differentiate by the expanded bit mapping code.
        int iBadgeDeviceCode = (iBadgeVersion & 0x7000) >> 12;

        // The protocol portion of the Badge Version Word for Gen3 and Gen5.
        // 0 for non-RTP, 1 for RTP.
        int iBadgeProtocol = (iBadgeVersion & 0xC00) >> 10;

        // A Gen3 or Gen5 badge without RTP is always a mismatch, so it gets updated.
        if (iBadgeProtocol < 1)
            {
            log.info("Badge device code: '" + iBadgeDeviceCode + "' protocol: '" + iBadgeProtocol
                     + "' does not support RTP - firmware mismatch.");
            return true;
            }

        // RTP devices are left to DeviceMgr.
        return dm.checkIVM(iBadgeVersion);
        }

    /**
     * Gets all the firmware images as an array of FCI Objects.
     * @return the array of FCI Objects
     */
    public FCI[] getFCI()
        {
        return fcia;
        }

    /**
     * Gets the scriptfile.
     * @return the scriptfile
     */
    public ScriptFile getScriptFile()
        {
        return sf;
        }

    /**
     * readSignal - read a signal from an inputstream
     * @param is the inputstream
     * @param ina the source InetAddress
     */
    @Override
    public Signal readSignal(ProtocolDataInputStream is, InetAddress ina) throws IOException
        {
        // Only the source of the most recently read signal is kept.
        this.ina = ina;
        return UpdateSignal.read(is, ina, this);
        }

    /**
     * writeSignal - send a signal to the signal's IP address
     * @param si the signal to write
     */
    public void writeSignal(Signal si) throws IOException
        {
        // Only UpdateSignal instances can be written; any other Signal fails the cast.
        sendSignal(si, ((UpdateSignal) si).getIPAddr());
        }

    /**
     * Queues the signal with the UpdateSignalsMgr, which writes it out
     * asynchronously.
     *
     * @param si the <Signal> to send
     */
    @Override
    protected void postSignal(Signal si)
        {
        // The signal is queued rather than sent on the caller's thread. start() must have run so
        // that usm exists.
        usm.postSignal((UpdateSignal)si);
        }

    /**
     * The Updater does not receive signals this way; reports a failure.
     * @param s the Signal
     */
    @Override
    public void receiveSignal(Signal s)
        {
        // Signals are not delivered to the Updater this way, so any call here is reported as a
        // failure.
        Debug.fail(1, "Updater.receiveSignal: " + s);
        }

    /**
     * print - print the status of the Updater
     */
    public void print()
        {
        log("Updater version " + Util.toHexFromInt(getVersion()));
        log("BCU-Updater build April 15, 2013.");
        log("Updater .fci directory: " + sFullFCIDir);
        log("Updater badge.properties directory: " + sFullBPDir);

        // fcia is set only by the first start(), so print() needs that to have run.
        for (int i = 0; i < fcia.length; i++)
            fcia[i].log();

        sf.log();

        dm.print();
        }

    protected void log(String s)
        {
        log.info(s);
        }

    protected void logGenN(String s)
        {
        log(s);
        }
    }
