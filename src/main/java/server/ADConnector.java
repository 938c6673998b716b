/*
 * Manages Active Directory access over LDAP for one ADInfo.Config. It builds a search pool bound
 * as the administrator and an authentication pool that is not bound on creation, keeps them alive
 * through a health-check event that re-posts itself, and serves user lookups and password checks
 * through them. startup posts a CheckHealthEvent. While the config is enabled and the connector is
 * not shut down, that event re-posts itself each interval and runs init on a TaskExecutor thread
 * when no pooled connection can be obtained, mailing alerts on failure or when only a secondary
 * controller answers. createConnectionPools must run before authenticate, because it fills the
 * static SupportInfo that getFastBindRequest reads. testConnection is a separate static path that
 * probes each configured server with short-lived connections and records each step in an
 * ADConnectionInfo.
 */
package server;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DNSSRVRecordServerSet;
import com.unboundid.ldap.sdk.DisconnectHandler;
import com.unboundid.ldap.sdk.DisconnectType;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.GetEntryLDAPConnectionPoolHealthCheck;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.PostConnectProcessor;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.SingleServerSet;
import com.unboundid.util.ssl.HostNameTrustManager;
import com.unboundid.util.ssl.PromptTrustManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.ADInfo.Config;

public class ADConnector {
    private static final Logger               log = LoggerFactory.getLogger(ADConnector.class);

    /**
     * Connection settings for this connector; the enabled flag, name and server lists are read
     * again on every health check.
     */
    ADInfo.Config                             adiConfig;
    /**
     * Pool bound as the administrator, used for searches and for the connection-status probe; null
     * until createConnectionPools succeeds.
     */
    private LDAPConnectionPool                lcpSearch;
    /**
     * Pool whose connections are not bound when created; authenticate binds with the user's
     * credentials over it, and its root DSE fills si.
     */
    private LDAPConnectionPool                lcpAuthentication;
    /**
     * Root DSE capabilities from the most recent successful createConnectionPools, shared by all
     * connectors; getFastBindRequest reads it, so authenticate needs it set first.
     */
    private static SupportInfo                si;
    /**
     * Task runner for connect and the health check; reassigned by each constructor, while the
     * thread pool behind it is one static instance.
     */
    private static TaskExecutor               te;
    /**
     * Set by shutdown after the pools are closed; volatile so that a read on another thread sees
     * the latest write and the health loop stops.
     */
    volatile boolean                          bShutDown;
    /**
     * The only health-check event this connector honours; a dispatched CheckHealthEvent that is
     * not this instance returns at once.
     */
    private Q.Event                           evHeathCheckEvent;
    /**
     * Server used for configuration, for posting delayed events and for mail alerts; TaskExecutor
     * also posts its TimeoutEvent through it.
     */
    private static Server                     s;

    /**
     * Defaults, in the units their names give; the constructor replaces the c-prefixed copies
     * below with ServerConfig values and passes these defaults as the fallback.
     */
    static final long                         iDefaultHealthCheckIntervalMillis     = 60000;
    static final int                          iDefaultResponseTimeoutMillis         = 1000;
    static final int                          iDefaultConnectTimeoutMillis          = 1000;
    static final int                          iDefaultADConnectionAlertIntervalSec  = 1800;
    static final int                          iDefaultADPrimaryDownAlertIntervalSec = 24 * 60 * 60;
    private static long                       cHealthCheckIntervalMillis            = iDefaultHealthCheckIntervalMillis;
    private static long                       cResponseTimeoutMillis                = iDefaultResponseTimeoutMillis;
    private static int                        cConnectTimeoutMillis                 = iDefaultConnectTimeoutMillis;
    private static int                        cADConnectionAlertIntervalSec         = iDefaultADConnectionAlertIntervalSec;       // 30m
    private static int                        cPrimaryServersDownReminderIntervalSec= iDefaultADPrimaryDownAlertIntervalSec;     // 24h
    /**
     * Background health-check period for the pools, fixed when the class loads at half the default
     * interval (30000 ms); the constructor does not change it, so a configured health-check
     * interval does not affect it.
     */
    private static long                       cInternalHealthCheckIntervalMillis    = iDefaultHealthCheckIntervalMillis/2;



    /**
     * Stores the server and config, creates a TaskExecutor and loads timeouts and alert intervals
     * from ServerConfig. These fields are static, so the values read by the most recently
     * constructed connector apply to every instance and to every pool built afterwards. No
     * connection is made here; startup or connect does that.
     */
    ADConnector(Server s,ADInfo.Config adiConfig) {
        this.s = s;
        this.adiConfig = adiConfig;
        this.te = new TaskExecutor();
        ServerConfig sc                   = s.getConfig();
        cHealthCheckIntervalMillis        = sc.getADHeathCheckInterval(iDefaultHealthCheckIntervalMillis);
        cResponseTimeoutMillis            = sc.getADResponseTimeoutMillis(iDefaultResponseTimeoutMillis);
        cConnectTimeoutMillis             = sc.getADConnectTimeoutMillis(iDefaultConnectTimeoutMillis);
        cADConnectionAlertIntervalSec     = sc.getADConnectionAlertInterval(iDefaultADConnectionAlertIntervalSec);
        cPrimaryServersDownReminderIntervalSec    = sc. getADSecondaryServerAlertInterval(iDefaultADPrimaryDownAlertIntervalSec);
    }

    /**
     * Closes the pools first, then sets bShutDown so that the next health-check dispatch returns
     * without re-posting.
     */
    public void shutdown() {
        close();
        bShutDown = true;
    }

    /**
     * Shutdown/Cleanup
     */
    private void close() {
        // Each pool is closed only if it was created, so this also covers a createConnectionPools
        // that failed partway; the fields keep the closed pool objects. The timings of both steps
        // are logged as one line.
        Util.Performance p = new Util.Performance("Shutdown ADConnector " + this.adiConfig);
        p.start();
        if (lcpSearch != null)
            lcpSearch.close();
        p.stop("close SearchPool");
        p.start();
        if (lcpAuthentication != null)
            lcpAuthentication.close();
        p.stop("close AuthenticationPool");
        log.info(p.end(0, false));
    }

    /**
     * Logs and mails a warning that this connection failed, naming the primary and secondary
     * addresses and the retry period. The retry period is cHealthCheckIntervalMillis in whole
     * seconds, so 60000 ms gives 60. The warning key includes the config name, and
     * cADConnectionAlertIntervalSec is passed as sendWarning's interval argument.
     */
    final void sendConnectionFailedAlert(String sMessage)
    {
        log.info(adiConfig + ": " + sMessage);
        String sADIPs =  Text.format("T.[Primary=%1] [Secondary=%2]",adiConfig.sPrimaryAddresses, adiConfig.sSecondaryAddresses);
        String  sText = Text.format("T.ALERT: Active Directory connection for %1 failed. %2. Will retry every %3 second(s) to recover.\n\nCorrective action: Work with IT to ensure that " +
                "all Active Directory domain controllers are running. Once Active Directory domain controllers are running, the Syvario Server will automatically connect to one of them.\n", adiConfig.sName,sADIPs,""+(int)(cHealthCheckIntervalMillis/1000));
        s.getMailMan().sendWarning(sText, "ADConnectionAlert-" + adiConfig.sName, cADConnectionAlertIntervalSec);
    }

    /**
     * Warns that a secondary controller is serving this connection; it is reached through
     * checkPrimaryServerDown only after that method finds the address among the secondaries. It
     * uses a key separate from the failure alert and passes cPrimaryServersDownReminderIntervalSec
     * (one day by default) as the interval.
     */
    private void sendPrimaryServersDownAlert(String sIP)
    {
        String sText = Text.format("T.WARNING: All primary Active Directory domain controllers for connection %1 are down. Now connected to %2 (Secondary server).\n\n" +
                "Corrective action: Work with IT to ensure that a primary Active Directory domain controller is running, and then log into the Syvario Administration Console. " +
                "On the Active Directory page, disconnect the Active Directory configuration, and then connect to it again.\n" +
                "If the Active Directory configuration was previously enabled, enable it again.\n", adiConfig.sName, sIP);
        log.info(adiConfig + ": " + sText);
        s.getMailMan().sendWarning(sText, "ADPrimaryServersDownAlert-" + adiConfig.sName, cPrimaryServersDownReminderIntervalSec);
    }

    /**
     * Wraps init as a Callable so it can run on a TaskExecutor thread under a timeout. The
     * returned string only marks success; an ADException from init reaches the caller through the
     * Future.
     */
    class Init implements Callable {
        @Override
        public Object call() throws ADException {
            ADConnector.this.init();
            return "success";  
        }
    }

    /**
     * Given the address the search pool is connected to, sends the primary-down warning only when
     * that address is a configured secondary; a primary address does nothing.
     */
    final void checkPrimaryServerDown(String sIP)
    {
        if (adiConfig.isSecondary(sIP))
        {
            sendPrimaryServersDownAlert(sIP);
        }
    }

    /**
     * Creates a fresh CheckHealthEvent, which makes any earlier one stale, and posts it at once
     * only when the config is enabled and no restore is running; otherwise the event is stored but
     * not posted and nothing connects.
     */
    void startup()
    {
        // Each dispatch re-posts the event before it probes, so the loop continues whether the
        // probe connects or not. The loop ends only when the event is replaced, the config is
        // disabled or the connector is shut down.
        class CheckHealthEvent extends Q.Event {
            @Override
            public void dispatch() {
                // A superseded event stops here: startup replaced evHeathCheckEvent, and
                // re-posting this one would run a second loop alongside the new one.
                if (this != ADConnector.this.evHeathCheckEvent)
                    return;

                // Returning without re-posting ends the loop; only a later startup starts it
                // again.
                if (!adiConfig.bEnabled || ADConnector.this.bShutDown) {
                    if (!adiConfig.bEnabled)
                        ADConnector.log.info("HealthCheck: Connector is disabled " + adiConfig);
                    else if (ADConnector.this.bShutDown)
                        ADConnector.log.info("HealthCheck: Connector is shutdown " + adiConfig);

                    return;
                }
                // Checking out a search-pool connection shows whether AD answers and which host it
                // is; the result is never null.
                ADConnectionStatusList.ADConnectionStatus adcs =  getConnectedStatus();
                String sConnectionStatus = (adcs ==null? "" : " [ConnectedStatus=" + adcs + "]");
                ADConnector.log.info("Reposting HealthCheck for " + adiConfig + sConnectionStatus);
                // Re-posted before the connection work, so a slow or failing startConnection
                // cannot prevent the next check.
                s.post(cHealthCheckIntervalMillis, this);

                // When not connected, including when no pool exists yet, init starts
                // asynchronously; when connected, the code checks whether only a secondary server
                // is in use.
                if (!adcs.isConnected()) {
                    startConnection();
                } else {
                    checkPrimaryServerDown(adcs.sIP);
                }
            }

            @Override
            public void log() {
                ADConnector.log.info("ADHealthCheck " + adiConfig);
            }

            @Override
            public String toString() {
                return "CheckHealthEvent";
            }

            /**
             * Runs init on the TaskExecutor with a 15000 ms deadline. On failure or timeout the
             * failure alert is mailed with the ADException text; on success the address of the new
             * connection is checked for the primary-down case.
             */
            void startConnection()
            {
                ADConnector.log.info("Starting Connector " + adiConfig.toString());
                te.executeTaskASynchronous(new Init(), 15000, new TaskExecutor.TimeoutHandler() {
                    @Override
                    public void handleException(ADException ade) {
                        sendConnectionFailedAlert(ade.sMessage);
                    }

                    @Override
                    public void handleSuccess(Object o) {
                        // Reads the status again through the newly created search pool to learn
                        // which server the failover chose.
                        ADConnectionStatusList.ADConnectionStatus acs = getConnectedStatus();
                        checkPrimaryServerDown(acs.sIP);
                    }
                });
            }
        }
        // Stored before posting so that the identity check in dispatch accepts this event.
        evHeathCheckEvent = new CheckHealthEvent();
        if(adiConfig.bEnabled && !RestoreMan.isRestoring())
            s.post(evHeathCheckEvent);
    }

    /**
     * Probes every server of adiConfig in parallel and returns one ADConnectionInfo per finished
     * probe, in configuration order. Each per-server config from split runs in a
     * TestConnectionHandler on a new cached thread pool. Results are collected in completion order
     * and then sorted by IndexComparator. A probe whose Future fails or is interrupted is left out
     * of the list and not reported.
     */
    public static ADConnectionInfoList testConnection(ADInfo.Config adiConfig)
    {
        ADConnectionInfoList alConnectionInfoList=new ADConnectionInfoList(adiConfig);
        ExecutorService es = Executors.newCachedThreadPool();
        CompletionService cs = new ExecutorCompletionService<>(es);
        // The loops below run once per entry of this list, so an empty list gives an empty result.
        ArrayList<ADInfo.Config> alConfigList=adiConfig.split();
        //create separate adInfoConfig for each server.
        for (int i = 0; i < alConfigList.size(); i++) {
            ADInfo.Config adi=(Config) alConfigList.get(i);
            TestConnectionHandler tch = new TestConnectionHandler(adi);
            cs.submit(tch);
        }
        //prepare list of all connection info.
        for (int i = 0; i < alConfigList.size(); i++) {
            try {
                // take blocks until some probe has finished, so the list fills fastest-first
                // before sorting.
                Future<ADConnectionInfo> f = cs.take();
                ADConnectionInfo adci=(ADConnectionInfo) f.get();
                alConnectionInfoList.add(adci);
                System.out.println(adci);
            } catch (InterruptedException | ExecutionException e) {
                 
            }
         
        }
        // Restores configuration order. With servers s1 and s2, where s2 finishes first, the list
        // is [s2, s1], and sorting by index gives [s1, s2].
        alConnectionInfoList.sort();
      
        return alConnectionInfoList;
    }


    /**
     * Turns a dotted domain into a DN: a.b.c gives DC=a,DC=b,DC=c. Empty labels are skipped, so
     * a..b gives DC=a,DC=b and an empty domain gives an empty string.
     */
    static String toDC(String sDomain) {
        StringBuilder sb = new StringBuilder();
        for (String sToken : sDomain.split("\\."))
        {
            if (sToken.length() == 0)
                continue;

            if (sb.length() > 0)
                sb.append(",");

            sb.append("DC=").append(sToken);
        }
        return sb.toString();
    }

    /**
     * Connect to AD
     * @throws ADException Connect Failure
     */
    public void connect() throws ADException {
        // Runs init on the TaskExecutor and waits up to 8000 ms. A timeout or an interrupt becomes
        // an ADException, but the task is not cancelled, so the pools may still be created after
        // connect has thrown.
        te.executeTaskSynchronous(new Init(), 8000);
    }

    /**
     * Create new  search and authentication pool
     * @throws ADException Connect Failure
     */
    private void init() throws ADException {
        // Turns an LDAPException from pool creation into an ADException so that Init and connect
        // see a single exception type; an ADException passes through unchanged.
        try {

            createConnectionPools();

        } catch (ADException ae) {
            throw ae;

        } catch (LDAPException le) {
            throw new ADException(le);
        }

    }

    /**
     * True only when getConnectedStatus could check out a search-pool connection and that status
     * reports it connected.
     */
    public boolean isConnected() {
        ADConnectionStatusList.ADConnectionStatus ads  = getConnectedStatus();
        if(ads!= null)
            return ads.isConnected();
        return false;
    }


    /**
     * Reports which server the search pool is attached to by checking out one connection, wrapping
     * it in an ADConnectionStatus and returning it to the pool in finally. When no pool exists
     * yet, or checkout throws, the no-argument ADConnectionStatus is returned instead, so the
     * result is never null. The time spent is logged on every call.
     */
    public ADConnectionStatusList.ADConnectionStatus getConnectedStatus() {
        ADConnectionStatusList.ADConnectionStatus acs = new ADConnectionStatusList.ADConnectionStatus();

        if  (this.lcpSearch == null)
            return acs;

        LDAPConnection lc = null;
        Util.Performance p = new Util.Performance(this.adiConfig.sName);
        p.start();
        try {
            lc = this.lcpSearch.getConnection();
            acs = new ADConnectionStatusList.ADConnectionStatus(lc);
            return acs;

        } catch (LDAPException le) {
            log.warn("getConnectedIP() " + adiConfig.toString() + " [Error=" + le.getDiagnosticMessage() + "]");
            return acs;

        } finally {
            // Released only when checkout succeeded; releasing hands the connection back to the
            // pool for reuse rather than closing it.
            if (lc != null)
                lcpSearch.releaseConnection(lc);
            long iElapsed = p.stopTimer();
            log.info("Connection Status Check time : " + iElapsed);
        }
    }

    /**
     * Search connection Pool is used for all system operation like a search User , Search DN etc
     * It does not use Fast bind connection as it require search privilege.
     *
     * Authentication Connection Pool is used for user authentication(bind), it does only bind.
     *
     * @throws LDAPException error creating Search and Authentication
     * @throws ADException error creating Search or Authenication pool
     */
    private void createConnectionPools() throws LDAPException, ADException {
        // The order of steps matters. lcpSearch must exist before ADSearch.searchDN, which
        // searches through it, and the authentication pool supplies the root DSE that fills si for
        // getFastBindRequest. If any step throws, close releases the pools created so far and the
        // exception is rethrown. A GeneralSecurityException from socket-factory setup becomes a
        // LOCAL_ERROR LDAPException.
        try {

           Util.Performance p = new Util.Performance("[ConnectionPool][createConnectionPool()]");
           p.start();
           ADConnection ctSearch = ADConnection.createADConnection(this.adiConfig);
           // Passing true makes the pooled connections bind as the administrator, as the class
           // comment requires for searching.
           this.lcpSearch = ctSearch.newLDAPConnectionPool("CreateSearchCP", true);
           p.stop("created lcpSearch (" + this.lcpSearch.getConnectionPoolStatistics().getNumAvailableConnections() + ")");

           p.start();
           ADSearch ads = new ADSearch(adiConfig);
           // Fails with "Invalid search context" when the configured base cannot be read, which
           // aborts the whole connect.
           ads.searchDN();
           p.stop("check valid search base");

           p.start();
           ADConnection ctAuthentication = ADConnection.createADConnection(this.adiConfig);
           // Passing false creates connections without a bind; authenticate binds them with each
           // user's credentials.
           this.lcpAuthentication = ctAuthentication.newLDAPConnectionPool("CreateAuthenticationCP", false);
           p.stop("created lcpAuthentication (" + this.lcpAuthentication.getConnectionPoolStatistics().getNumAvailableConnections() + ")");

           p.start();
           Util.Performance pConnectTime = new Util.Performance("");
           pConnectTime.startTimer();
           // Timed on its own so that SupportInfo.cConnectTime records only the root DSE read
           // through the pool.
           RootDSE rdse = this.lcpAuthentication.getRootDSE();
           long cConnectTime =  pConnectTime.stopTimer();
           // Replaces the static si that all connectors share.
           this.si = new SupportInfo(rdse, cConnectTime);
           p.stop("getSupportInfo()");
           String sMessage = p.end(0, false);
           log.info(sMessage);

        } catch (GeneralSecurityException gse) {
            log.warn("ADException [Config=" + adiConfig.sName  +"] " + gse.getMessage());
            close();
            throw new LDAPException(ResultCode.LOCAL_ERROR, "GeneralSecurityException: " + gse.getMessage());

        } catch (LDAPException le) {
            log.warn("LDAPException [Config=" + adiConfig.sName  +"] " + le);
            close();
            throw le;

        } catch(ADException ade) {
            log.warn("ADException [Config=" + adiConfig.sName  +"] " + ade);
            close();
            throw ade;
        }
    }

    /**
     * Authentication operation, uses Bind operation from AuthenticationConnectionPool
     * @param sUsername username for bind  i.e. "enduser",
     * @param sPassword password for bind
     * @return true if authentication successfull, false otherwise.
     */
    public boolean authenticate(String sUsername, String sPassword)
    {
        // Binds the supplied credentials on a connection of the authentication pool, adding the
        // fast concurrent bind control when si says the server supports it. The SDK throws
        // LDAPException for any bind result other than success, so reaching the next lines means
        // success. A user name with an empty password is rejected locally, because the connection
        // options require a password for DN binds. Only the user name and the result code are
        // logged.
        Util.Performance p = new Util.Performance("[AuthenticateUsingPool]");
        p.start();
        ResultCode rc;
        boolean bResult=false;
        try
        {
            BindRequest brFastBind = ADConnection.getFastBindRequest(sUsername, sPassword);
            BindResult br = lcpAuthentication.bind(brFastBind);
            rc=br.getResultCode();
            bResult=true;
        }
        catch (LDAPException le)
        {
            // A failed bind arrives here with its result code, for example INVALID_CREDENTIALS,
            // and bResult stays false.
            rc=le.getResultCode();
        }
        p.stop("[bind=" + sUsername + "][Authentication Result=" + rc.getName() +"]");
        String sLog=p.end(0, false);
        log.info(sLog);

        return bResult;
    }

    /**
     * Authentication operation, uses bind operation from Authentication operation from (un) Secure connection
     * @param sUsername username for bind
     * @param sPassword password for bind
     * @return true if authentication successfully, false otherwise.
     * @throws LDAPException if there is an error while authenticating user
     */
    public boolean authenticateWithNewConnection(String sUsername,String sPassword) throws LDAPException {

        // Opens a new failover connection for this bind alone, outside the pools, and closes it
        // afterwards; a failed bind returns false. A socket-factory failure surfaces as a
        // LOCAL_ERROR LDAPException. Like authenticate, it reads the static si to decide on the
        // bind control.
        try {
            ADConnection ctFastBind = ADConnection.createADConnection(adiConfig);
            return ctFastBind.authenticate(sUsername, sPassword);
        } catch (GeneralSecurityException gse) {
            throw new LDAPException(ResultCode.LOCAL_ERROR, "GeneralSecurityException: " + gse.getMessage());
        }
    }

    /**
     * Find AD User using search base , attributes and domain information
     * @param sUserID username LoginName, May be has attributes like uid,cn,sn
     * @return LoginID its a unique id for a user, the value of the login map field
     * @throws ADException LDAP error while searching user
     */
    public String findUser(String sUserID) throws ADException {
        // Wraps searchUser and logs the login name with the mapped login ID. Any LDAP failure,
        // including no match, several matches or a missing map attribute, becomes an ADException
        // whose message is "Find user in Active directory- " followed by the result code name.
        try {

           Util.Performance p = new Util.Performance("findADUser");
           p.start();
           ADSearch ads = new ADSearch(adiConfig);
           String sLogin = ads.searchUser(sUserID);
           p.stop("[ADLoginName=" + sUserID + "][ADLoginMapField=" + sLogin +"]");
           String sMsg=p.end(0, false);
           log.info(sMsg);
           return sLogin;

        } catch (LDAPException le) {
            throw new ADException(le, "Find user in Active directory");
        }
    }

    //---------------------------------------------------------------------------------------
    //--- Support classes
    //---------------------------------------------------------------------------------------
    public static class SupportInfo {
        /**
         * Capabilities read from a root DSE; the constructor overwrites every one of these
         * defaults.
         */
        public  boolean bFastConcurrentBindSupport=false;
        public  boolean bWhoAmISupport=false;
        public  boolean bLDAP3;
        public  String  sVendorVersion="";
        public  String  sHostname="";
        public  long    cConnectTime;
        public  String  sBaseDN;

        /**
         * A control that carries only the FastConcurrentBind OID; getFastBindRequest attaches it
         * to user binds.
         */
        static  Control getFastConcurrentBindControl() {
            return new Control(SupportedExtensions.FastConcurrentBind.sValue);
        }

        /**
         * A control that carries only the WhoAmI OID.
         */
        static  Control getWhoAmIControl() {
            return new Control(SupportedExtensions.WhoAmI.sValue);
        }

        /**
         * OIDs checked against the root DSE's list of supported extended operations.
         */
        enum SupportedExtensions {
            FastConcurrentBind("1.2.840.113556.1.4.1781"),
            WhoAmI("1.3.6.1.4.1.4203.1.11.3");

            String sValue;

            SupportedExtensions(String sValue) {
                this.sValue = sValue;
            }

            /**
             * Linear match on the OID string; an unknown or null value returns null.
             */
            public static SupportedExtensions fromString(String sValue)
            {
                for (SupportedExtensions v : SupportedExtensions.values()) {
                    if (v.sValue.equals(sValue))
                        return v;
                }
                return null;
            }
        }

        enum SupportedLDAPVersions {
            LDAPv2(2),
            LDAPv3(3);

            int iValue;

            SupportedLDAPVersions(int iValue) {
                this.iValue = iValue;
            }

            /**
             * Maps a protocol number to its constant: fromInt(3) gives LDAPv3, and any number
             * other than 2 or 3 gives null.
             */
            public  static  SupportedLDAPVersions fromInt(int iValue) {
                for (SupportedLDAPVersions v : SupportedLDAPVersions.values())
                {
                    if (v.iValue == iValue)
                        return v;
                }
                return null;
            }
        }

        /**
         * Reads each capability directly from the root DSE; the string fields are null when the
         * server omits the attribute. The caller supplies cConnectTime after timing the connect
         * and the root DSE read.
         */
        SupportInfo(RootDSE rdse, long cConnectTime) {
            bFastConcurrentBindSupport = rdse.supportsExtendedOperation(SupportedExtensions.FastConcurrentBind.sValue);
            bWhoAmISupport= rdse.supportsExtendedOperation(SupportedExtensions.WhoAmI.sValue);
            bLDAP3= rdse.supportsLDAPVersion(SupportedLDAPVersions.LDAPv3.iValue);
            sVendorVersion = rdse.getVendorVersion();
            sHostname=rdse.getAttributeValue("dnsHostName");
            sBaseDN=rdse.getAttributeValue("defaultNamingContext");
            this.cConnectTime = cConnectTime;
        }

        @Override
        public String toString() {
            // Multi-line report printed in the connection-test output; null strings appear as
            // "null".
            StringBuilder sb = new StringBuilder();
            sb.append("\n------Support Information------").append("\n");
            sb.append("VendorVersion            : " + sVendorVersion).append("\n");
            sb.append("FastConcurrentBindSupport: " + bFastConcurrentBindSupport).append("\n");
            sb.append("WhoAmISupport            : " + bWhoAmISupport).append("\n");
            sb.append("LDAP3                    : " + bLDAP3).append("\n");
            sb.append("HostName                 : " + sHostname).append("\n");
            sb.append("BaseDN                   : " + sBaseDN).append("\n");
            sb.append("ConnectTime              : " + cConnectTime).append(" millis").append("\n");
            sb.append("--------------------------------").append("\n");
            return sb.toString();
        }
    }


    /**
     * Probes one server config and, for AD errors, always produces an ADConnectionInfo: call turns
     * an ADException into an info object carrying that error, so testConnection receives a result
     * rather than a failed Future.
     */
    private static class TestConnectionHandler implements Callable {
        Config adiConfig;

        TestConnectionHandler(Config adiConfig) {
            this.adiConfig = adiConfig;
        }

        /**
         * Opens a new connection through the server set; LDAP errors are wrapped, and security
         * setup errors become an ADException that carries only a message. The caller closes the
         * connection.
         */
        LDAPConnection getConnection(ADConnection ac) throws ADException {

            try {
                LDAPConnection c =  ac.getServerSet().getConnection();
                return c;
            }
            catch (LDAPException le) {
                throw  new ADException(le);
            }
            catch (GeneralSecurityException gse) {
                throw  new ADException("General Security Exception while getting connection " + gse.getMessage());
            }
        }

        @Override
        public ADConnectionInfo call() {
            try {
                return test();
            }catch (ADException ade) {
                return new ADConnectionInfo(adiConfig,ade);
            }
        }

        /**
         * Runs the checks in order and stops at the first one that fails, returning the partly
         * filled info. The checks are: a root DSE read with no certificate check, then for SSL a
         * root DSE read validated against the trust store, then the administrator bind, then a
         * read of the search base. Errors before ci exists, or while opening the bind connection,
         * are thrown; the later checks record their result in ci. The bind connection is closed in
         * finally.
         */
        private ADConnectionInfo test() throws ADException {

            if (adiConfig == null)
                throw new ADException("Server address not provided");

            LDAPConnection c = null;
            ADConnectionInfo ci = null;
            try {
                // Uses TrustAll with a SingleServerSet, which reaches only the first listed server
                // and accepts any certificate, so reachability is reported separately from
                // certificate validity.
                ADConnection ac = ADConnection.createTestADConnection(adiConfig,SSLADConnection.TrustManagerType.TrustAllTrustManager);
                SupportInfo si = testConnectionParameters(ac);
                ci= new ADConnectionInfo(adiConfig,si);

                // Credentials are only sent over a connection whose certificate has been verified.
                ADConnection acBind = ac;
                if(adiConfig.bSSL) {
                    // Same server, but the certificate must validate against tpTrustStorePath; on
                    // failure bConnectedUntrusted stays false, the error is recorded and the test
                    // ends.
                    ADConnection acUntrusted = ADConnection.createTestADConnection(adiConfig,SSLADConnection.TrustManagerType.TrustStoreTrustManager);
                    boolean bVerified = testUntrustedConnectionParameters(acUntrusted,ci);
                    if(!bVerified)
                        return ci;
                    acBind = acUntrusted;
                }

                c = getConnection(acBind);

                // Binds as Profile.sAdminID, which is the admin name, then "@", then the domain,
                // using the password decrypted in Profile.
                boolean bResult = testUserCredentials(c, acBind.p.sAdminID, acBind.p.sAdminPassword,ci);
               if(!bResult)
                   return ci;

               bResult = checkSearchDN(c,adiConfig.sSearchContext,ci);
               if(!bResult)
                   return ci;

            }
            catch(LDAPException le) {
                throw new ADException(le, le.getMessage());
            }
            finally {
                if (c != null)
                    c.close();
            }
            return ci;
        }

       /**
        * testing Connection Parameter  like hostname ,port, vendor type
        */
        private SupportInfo testConnectionParameters(ADConnection ac) throws ADException {
            // getRootDSEInfo opens and closes its own connection; failures become an ADException
            // prefixed with "Connection Parameter check".
            try{
                return  ac.getRootDSEInfo();
            }
            catch (LDAPException le) {
                throw new ADException(le,"Connection Parameter check: ");
            }
        }

        /**
         * testing Connection Parameter in incompliant Mode. like un trusted cert
         */
        private boolean testUntrustedConnectionParameters(ADConnection ac,ADConnectionInfo ci) throws ADException {
            // The returned SupportInfo is discarded; only whether the handshake and root DSE read
            // succeed against the trust store matters here.
            try{
                ac.getRootDSEInfo();
                ci.bConnectedUntrusted = true;
                return true;
            }
            catch (LDAPException le) {
                //do not fail on untrusted
                ADException ade = new ADException(le,"Connection Parameter check: ");
                ci.bConnectedUntrusted = false;
                ci.addException(ade);
                return false;
            }
        }

        /**
         * testing user crendential provided by user with administrator account.
         * @param c AD connection
         * @param sUser AD useranem/SamAccountName
         * @param sPassword AD sPassword
         * @return false if invalid username/Domain or sPassword
         */
        private boolean testUserCredentials(LDAPConnection c,String sUser, String sPassword,ADConnectionInfo ci) {
            // Only the bind is timed. A non-success code that comes back without being thrown is
            // turned into an LDAPException, so both failure paths record the same way.
            try {
                Util.Performance p = new Util.Performance("UserCredential");
                p.startTimer();
                BindResult br=c.bind(sUser, sPassword);

                ResultCode rc=br.getResultCode();
                long iBindTime=p.stopTimer();

                if (rc.intValue() != ResultCode.SUCCESS_INT_VALUE) {
                    throw  new LDAPException(rc);  }

                ci.setUserBindSuccess(true);
                ci.setBindTimeInMillis(iBindTime);
                return true;
            }
            catch (LDAPException le) {

                ADException ade = new ADException(le,"User credential check (username, domain, password) ");
                ci.setUserBindSuccess(false);
                ci.addException(ade);

                return false;
            }
        }

        /**
         * search base dn
         * @return true if the search base could be read
         */
        private boolean checkSearchDN(LDAPConnection c,String sDN,ADConnectionInfo ci) {

            // A base-scope read of sDN with the filter (objectClass=*); setSearchResult marks the
            // context found when an entry came back. ci may be null, in which case only the
            // boolean is produced.
            try {

                SearchRequest srRequest=new SearchRequest(sDN,SearchScope.BASE, "(objectClass=*)", new String[0]);
               SearchResult srResult=c.search(srRequest);
               if(ci!=null)
                   ci.setSearchResult(srResult);

               return true;

            } catch (LDAPException le) {

                ADException ade = new ADException(le, "Search " + sDN);
                if(ci!=null) {
                    ci.bSearchContextFound = false;
                    ci.addException(ade);
                }

                return false;
            }
        }
    }

    /**
     * Abstract class for secure/Unsecure connection
     */
    private static abstract class ADConnection {

        /**
         * How connections are spread over the configured servers; getServerSet builds the matching
         * SDK ServerSet.
         */
        enum ServerSetType {
            FailoverServerSet,
            DNSSRVRecordServerSet,
            RoundRobinServerSet,
            SingleServerSet
        }

        /**
         * Built from the config when the connection object is created; the admin password is
         * decrypted once, here.
         */
        Profile p;
        /**
         * Each pool opens 1 connection when it is created and holds at most 2.
         */
        final static int cpInitial = 1;
        final static int cpMax = 2;
        ServerSetType sst = ServerSetType.FailoverServerSet;  //default;
        ADConnection(Config adiConfig) throws LDAPException{
            p = new Profile(adiConfig);
        }

        ADConnection(Config adiConfig,ServerSetType sst) throws LDAPException {
            this(adiConfig);
            this.sst=sst;
        }


        /**
         * Factory for normal use: failover across primaries and then secondaries, and for SSL,
         * certificates checked against the trust store.
         */
        static ADConnection createADConnection(ADInfo.Config adiConfig) throws LDAPException{
            if (adiConfig.bSSL)
                return new SSLADConnection(adiConfig);
            else
                return new UnSecureADConnection(adiConfig);
        }

        /**
         * Factory for tests: a SingleServerSet on the first server of the profile list, with the
         * trust manager chosen by the caller; for plain LDAP the trust manager is not used.
         */
        static ADConnection createTestADConnection(ADInfo.Config adiConfig,SSLADConnection.TrustManagerType tmt) throws LDAPException {
            if (adiConfig.bSSL)
                return new SSLADConnection(adiConfig,ServerSetType.SingleServerSet,tmt);
            else
                return new UnSecureADConnection(adiConfig,ServerSetType.SingleServerSet);
        }

        /**
         * Search using a new connection from the server set
         * @param sr SearchReguest object
         * @return SearchResult result
         * @throws LDAPException if search operation failed
         * @throws GeneralSecurityException if the socket factory could not be created
         */
        SearchResult search(SearchRequest sr) throws LDAPException, GeneralSecurityException {
            // Each call builds a new server set and opens a new connection for this one search.
            ServerSet ssServers = getServerSet();
            LDAPConnection c = ssServers.getConnection();
            return c.search(sr);
        }

        /**
         * Authentication using new LDAP(un) secure connection with FastConcurrent Bind Control(Specific to Server side).
         * The connection is closed after the bind.
         * @param sUsername AD username/samaccountname
         * @param sPassword APassword provided by user
         * @return true if user authenticated successfully
         * @throws GeneralSecurityException
         */
        private boolean authenticate(String sUsername, String sPassword) throws GeneralSecurityException  {
            // Builds a server set, opens one connection, binds with the user's credentials and
            // closes the connection in finally, timing each phase. bResult is true only when bind
            // returns without throwing. rc stays null when getServerSet throws a
            // GeneralSecurityException, which is why the log line checks it for null.
            Util.Performance p = new Util.Performance("[Authenticate-ConnectionPerBind]");
            p.start();
            ResultCode rc = null;
            LDAPConnection c = null;
            boolean bResult=false;
            try
            {
                ServerSet ssServers = getServerSet();
                p.stop(ssServers.toString());
                p.start();
                c= ssServers.getConnection();
                p.stop("getConnection("+c.hashCode()+")");
                p.start();
                BindRequest brFastBind = getFastBindRequest(sUsername, sPassword);
                BindResult br = c.bind(brFastBind);
                rc =br.getResultCode();
                bResult= true;
            }
            catch (LDAPException le)
            {
                rc=le.getResultCode();
            }
            finally {
                p.stop("[bind=" + sUsername + "][Authentication Result=" + (rc!=null ? rc.getName() : "") +"]");
                p.start();
                if(c!=null)
                    c.close();
                p.stop("close()");
                // The no-argument end prints the timing line to standard output rather than to the
                // logger.
                p.end();
            }

            return bResult;
        }

        /**
         * Get Support Info from the root DSE of the server, using a new connection.
         * @return  SupportInfo
         * @throws LDAPException Connection exception , probably SSL issue
         */
        SupportInfo getRootDSEInfo() throws LDAPException {
            // The connect time covers both opening the connection and reading the root DSE; the
            // connection is closed in finally whether or not the read succeeds.
            LDAPConnection c = null;
            try {
                ServerSet ssServers = getServerSet();
                Util.Performance pConnectTime = new Util.Performance("");
                pConnectTime.startTimer();
                c = ssServers.getConnection();

                RootDSE rde = c.getRootDSE();
                long cConnectTime = pConnectTime.stopTimer();
                SupportInfo si = new SupportInfo(rde,cConnectTime);
                return si;

            } catch (GeneralSecurityException e) {
               throw new LDAPException(ResultCode.LOCAL_ERROR, "GeneralSecurityException: " + e.getMessage());

            } finally {
               if (c != null)  c.close();
            }
        }

       /**
        * create Fast Bind Request. its optimized for AD(Primary) Connector with Fast Bind enable.
        * @param sUsername AD username/samaccountname
        * @param sPassword APassword provided by user
        * @return bind request, with the fast concurrent bind control if supported
        */
        static BindRequest getFastBindRequest(String sUsername, String sPassword) {
            // Uses the static si from the most recent createConnectionPools; the control is
            // attached only when that root DSE listed FastConcurrentBind.
            Control cFastBind = null;
            if (ADConnector.si.bFastConcurrentBindSupport)
            {
                cFastBind = SupportInfo.getFastConcurrentBindControl();
                return new SimpleBindRequest(sUsername, sPassword, cFastBind);
            }
            else
            {
                return new SimpleBindRequest(sUsername, sPassword);
            }
        }

        /**
         * Create a new connection pool for the server set
         * @param sName pool name
         * @param bBind whether pooled connections bind with the administrator account
         * @return connection pool
         * @throws GeneralSecurityException
         * @throws LDAPException
         */
        LDAPConnectionPool newLDAPConnectionPool(String sName,boolean bBind) throws GeneralSecurityException, LDAPException {

            // A new server set and new options are built for each pool.
            ServerSet ssServers = getServerSet();
            BindRequest br = getBindRequest();
            PostProcessor pp = new PostProcessor();

            // Without a bind request, the pool's connections stay unauthenticated after they
            // connect.
            if (!bBind)
                br = null;

            // The pool is built from the server set, the optional bind, the cpInitial and cpMax
            // sizes, and a post-connect processor whose hooks do nothing.
            LDAPConnectionPool cp = new LDAPConnectionPool(ssServers, br, cpInitial, cpMax, pp);
            cp.setConnectionPoolName(sName);

            // Configure the pool to create and use health checkers that
            // will determine whether a connection is healthy before
            // allowing it to be checked out of the pool.
            GetEntryLDAPConnectionPoolHealthCheck hc =
                    new GetEntryLDAPConnectionPoolHealthCheck("", cResponseTimeoutMillis, false, false, false, true, false);

            // The empty entry DN given to the check targets the root DSE, and the entry must
            // arrive within cResponseTimeoutMillis.
            cp.setHealthCheck(hc);

            // Configure the pool to perform a synchronous read before
            // returning any connection that hasn't been checked for health
            // during a background periodic cycle, so that a stale
            // connection is not checked out.
            cp.setTrySynchronousReadDuringHealthCheck(true);

            // Configure the pool to perform background health checks
            // every cInternalHealthCheckIntervalMillis.
            cp.setHealthCheckIntervalMillis(cInternalHealthCheckIntervalMillis);
            return cp;
        }

        /**
         * Builds a new socket factory and new connection options on every call, then chooses the
         * set type from sst; any unlisted type falls back to failover.
         */
        ServerSet getServerSet() throws GeneralSecurityException, LDAPException {

            SocketFactory sf = getSocketFactory();
            LDAPConnectionOptions co = getConnectionOptions();

            switch (sst) {
                case SingleServerSet:
                {
                    // Only the first entry of the combined primary and secondary list is used.
                    return new SingleServerSet(p.getServerListAsArray()[0], p.getPortListAsArray()[0], sf, co);
                }
                case DNSSRVRecordServerSet:
                {
                    return new DNSSRVRecordServerSet("_ldap._tcp.dc.example", "dns://", cResponseTimeoutMillis, sf, co);
                }
                case RoundRobinServerSet: {
                    // Round robin over the combined list, with every server on the profile port.
                    return new RoundRobinServerSet(p.getServerListAsArray(), p.getPortListAsArray(), sf, co);
                }
                default:
                {
                    return createFailoverServerSet(sf, co);
                }
            }
        }

        /**
         * Nested failover: the outer set tries the primary set first and turns to the secondary
         * set only when every primary fails, and within each set the servers are tried in list
         * order. With no secondaries, the outer set holds only the primary set.
         */
        private FailoverServerSet createFailoverServerSet(SocketFactory sf, LDAPConnectionOptions co) {
            //if primary ip are not available then it would connect to secondary ip
            List<ServerSet> alList = new ArrayList<>();
            FailoverServerSet assPrimary = new FailoverServerSet(p.assPrimaryServers.getServerListAsArray(), p.assPrimaryServers.getPortListAsArray(), sf, co);
            alList.add(assPrimary);
            if(!p.assSecondaryServers.isEmpty())
            {
                FailoverServerSet assSecondary = new FailoverServerSet(p.assSecondaryServers.getServerListAsArray(), p.assSecondaryServers.getPortListAsArray(), sf, co);
                alList.add(assSecondary);
            }
            return new FailoverServerSet(alList);
        }

        /**
         * Administrator simple bind as name@domain, used by pools created with bBind true.
         */
        BindRequest getBindRequest() throws GeneralSecurityException {

            return new SimpleBindRequest(p.sAdminID, p.sAdminPassword);
        }

        /**
         * Options shared by pooled and single connections. Auto-reconnect is off, so a broken
         * connection is not silently re-established on its own. A bind with a DN and an empty
         * password fails locally instead of being sent as an unauthenticated bind.
         */
        LDAPConnectionOptions getConnectionOptions()  {

              LDAPConnectionOptions co = new LDAPConnectionOptions();
              co.setAutoReconnect(false);
              co.setBindWithDNRequiresPassword(true);

            //Normal connection Timeout
              co.setConnectTimeoutMillis(cConnectTimeoutMillis);
              co.setDisconnectHandler( new DisconnectedHandler(p));

            //Normal Response Timeout if Active Directory does not function on the network
              co.setAbandonOnTimeout(true);
              co.setResponseTimeoutMillis(cResponseTimeoutMillis);

              return co;
        }

        /**
         * Subclasses choose plain or TLS sockets.
         */
        public abstract  SocketFactory getSocketFactory() throws GeneralSecurityException;

        /**
         * Prints each disconnect to standard output with the pool name, connection hash, host,
         * port, type and message; it does not reconnect.
         */
        private static class DisconnectedHandler implements DisconnectHandler {

            Profile p;
            DisconnectedHandler(Profile p) {
                this.p = p;
            }

            public void handleDisconnect(LDAPConnection connection,String sHost,int iPort,
                                         DisconnectType disconnectType,String sMessage,Throwable cause) {
                connection.getConnectionPoolName();

                System.out.println("[CP=" +connection.getConnectionPoolName() + "] [ConnectionName=" + connection.hashCode() + "]" +
                "[Operation=Disconnected] [host=" + sHost + "][port=" + iPort + "][DisconnecType=" + disconnectType + "][Message=" + sMessage + "]" );

            }
        }

        /**
         * Hooks that do nothing before or after authentication; the pool constructor is given an
         * instance of this.
         */
        private static class PostProcessor implements PostConnectProcessor {

            public void processPreAuthenticatedConnection(LDAPConnection ldapc) throws LDAPException {   }

            public void processPostAuthenticatedConnection(LDAPConnection ldapc) throws LDAPException { }
        }

        /**
         * The servers of one tier, primary or secondary, with a port array parallel to the server
         * array.
         */
        static class ADServerSet {
            StringSet   ssServers;
            int[]       iaPorts;

            /**
             * A null set becomes empty and the empty-string entry is removed, so a blank
             * configuration counts as empty. For example, servers {dc1, dc2} on port 636 give
             * ports [636, 636].
             */
            ADServerSet(StringSet ssServers,int iPort) {
                this.ssServers = ssServers;
                if(ssServers == null)
                    this.ssServers = new StringSet();

                if(this.ssServers.contains(""))
                    this.ssServers.remove("");

                iaPorts = getPortList(this.ssServers,iPort);
            }

            boolean isEmpty(){
                return ssServers.size()<=0;
            }

            String[] getServerListAsArray() {
                return ssServers.toArray();
            }

            String getServerListAsString(){
                return ssServers.toDelimited(",");
            }

            int[] getPortListAsArray() {
                return iaPorts;
            }

            /**
             * Every server shares the single configured port; the array length equals the set size
             * at construction.
             */
            final int[] getPortList(StringSet ssServers,int iPort){
                int[] iPorts = new int[ssServers.size()];
                for(int i=0; i<ssServers.size(); i++)
                    iPorts[i] = iPort;

                return iPorts;
            }
        }

        public static class Profile {

            ADServerSet assPrimaryServers;
            ADServerSet assSecondaryServers;
            int         iPort;
            String  sAdminID;           // administrator ID
            String  sAdminPassword;     // administrator sPassword
            String  sDomainDN;          //administrator domain
            String  sConfigName;

            Profile(ADInfo.Config adiConfig) throws LDAPException {

                this.assPrimaryServers    = new ADServerSet(adiConfig.getPrimaryServerList(), adiConfig.getPort());
                this.assSecondaryServers  = new ADServerSet(adiConfig.getSecondaryServerList(),adiConfig.getPort());

                if (this.assPrimaryServers.isEmpty())
                    throw new LDAPException(ResultCode.PARAM_ERROR, "Primary Server Address is required");

                this.sAdminID             = adiConfig.sAdminUsername  + "@" + adiConfig.sDomain;
                this.sAdminPassword       = PKCrypto.decryptString(adiConfig.sAdminPassword);
                this.iPort                = adiConfig.getPort();
                this.sDomainDN            = ADConnector.toDC(adiConfig.sDomain);
                this.sConfigName          = adiConfig.sName;

            }

            /**
             * The union of the primary and secondary sets, used for the single-server and
             * round-robin sets and as the accepted names for HostNameTrustManager.
             */
            public StringSet getServerList() {
                StringSet   ssPrimary   = assPrimaryServers.ssServers;
                StringSet   ssSecondary = assSecondaryServers.ssServers;
                return ssPrimary.union(ssSecondary);
            }

            public String[] getServerListAsArray() {
                return getServerList().toArray();
            }

            /**
             * Ports are rebuilt for the union, one copy of iPort per entry.
             */
            public int[] getPortListAsArray() {
                return getPortList(getServerList(), this.iPort);
            }

            public int[] getPortList(StringSet ssServers,int iPort) {
                int[] iPorts = new int[ssServers.size()];
                for(int i=0; i<ssServers.size(); i++)
                    iPorts[i] = iPort;

                return iPorts;
            }

            public String getPrimaryServers(){
                return assPrimaryServers.getServerListAsString();
            }

            public String getSecondaryServers(){
                return assSecondaryServers.getServerListAsString();
            }
        }
    }

    /**
     * SSL implementation
     */
    public static class SSLADConnection extends ADConnection
    {
        /**
         * Trust store path under the running JRE's home; ADConnectionInfo reports it as
         * sCertificateStorePath.
         */
        final static String sJavaHome = System.getProperty("java.home");
        final static String tpTrustStorePath =  sJavaHome + "\\lib\\security\\cacerts";

        enum TrustManagerType {
            TrustAllTrustManager,
            TrustStoreTrustManager,
            PromptTrustManager,
            HostNameTrustManager
        }

        /**
         * Overwritten by every constructor.
         */
        TrustManagerType tmt = TrustManagerType.TrustAllTrustManager;   //default

        public SSLADConnection(Config adiConfig,ServerSetType sst,TrustManagerType tmt) throws LDAPException {
            super(adiConfig,sst);
            this.tmt=tmt;
        }

        /**
         * SSL for normal use: a failover server set with certificates checked against
         * tpTrustStorePath.
         */
        public SSLADConnection(Config adiConfig) throws LDAPException {
            this(adiConfig, ServerSetType.FailoverServerSet,TrustManagerType.TrustStoreTrustManager);
        }

        @Override
        public SocketFactory getSocketFactory() throws GeneralSecurityException {

        	// Builds a new SSLUtil on each call. The trust manager matches tmt: the trust store,
        	// an interactive prompt, or host-name matching against all configured servers with
        	// wildcards allowed. For TrustAllTrustManager, and any other value, it uses a manager
        	// that accepts every certificate.
        	SSLUtil ssu;
        	switch(tmt) {
        	case TrustStoreTrustManager:
        	{
            	ssu = new SSLUtil(new TrustStoreTrustManager(tpTrustStorePath));
            	break;
        	}
        	case PromptTrustManager: 
        	{
            	ssu = new SSLUtil(new PromptTrustManager());
            	break;
        	}
        	case HostNameTrustManager:
        	{
            	ssu = new SSLUtil(new HostNameTrustManager(true,p.getServerListAsArray()));
        		break;
        		}
        	default:
        	{
            	ssu = new SSLUtil(new TrustAllTrustManager());
        		break;
        	}
        	}
            return ssu.createSSLSocketFactory();
        }
    }


    /**
     * Unsecure implemenation
     */
    public static class UnSecureADConnection extends ADConnection
    {
        public UnSecureADConnection(Config adiConfig) throws LDAPException {
            super(adiConfig);
        }

        public UnSecureADConnection(Config adiConfig, ServerSetType sst) throws LDAPException {
            super(adiConfig, sst);
        }

        @Override
        public SocketFactory getSocketFactory() throws GeneralSecurityException {
            // Plain, unencrypted sockets.
            return SocketFactory.getDefault();
        }
    }
    
    /**
     * The results of testConnection for one config, one entry per server probe that finished.
     */
    public static class ADConnectionInfoList {
    	public  Config   adiConfig;

    	public List<ADConnectionInfo>  alADConnectionList;
    		
    	ADConnectionInfoList(Config adiConfig) {
    		this.adiConfig = adiConfig;
    		alADConnectionList = new ArrayList<>();
    	}
    	
    	void add(ADConnectionInfo adci) {
    		alADConnectionList.add(adci);
    	}
        public void sort(){
            Collections.sort(alADConnectionList, new IndexComparator());
        }

        /**
         * Orders entries by where each entry's primary address sits in the parent config's server
         * list. With list [a, b, c], entries for c and a have indexes 2 and 0, so a sorts first;
         * equal indexes compare as equal.
         */
        private class IndexComparator implements Comparator<ADConnectionInfo> {

           @Override
            public int compare(ADConnectionInfo o1, ADConnectionInfo o2){

               int iIndex1=adiConfig.getServerList().find(o1.adiConfig.sPrimaryAddresses);
               int iIndex2=adiConfig.getServerList().find(o2.adiConfig.sPrimaryAddresses);
               if(iIndex1>iIndex2){
                   return 1;
               } else if(iIndex1==iIndex2){
                   return 0;
               } else{
                   return -1;
               }
           }
        }

        /**
         * True when the address appears in the parent config's primary list.
         */
        public boolean isPrimary(String sServerAddress){
            StringSet ssPrimary= adiConfig.getPrimaryServerList();
            return ssPrimary.contains(sServerAddress);
        }
    }

    /**
     * The outcome of one server probe: one flag per check, plus the most recently recorded error.
     */
    public static class ADConnectionInfo  {
        public Config  adiConfig;
        public SupportInfo si;
        public boolean bConnected;
        public boolean bConnectedUntrusted;
        public boolean bUserBindSuccess;
        public boolean bSearchContextFound;
        public int     cSearchContextEntityCount;
        public String  sErrorMessage;
        public String  sDiagnosticMessage;
        public String  sCertificateStorePath;
        public long    cBindTimeInMillis;
        private int    iIndex;

        /**
         * Base constructor: the error texts start empty and the trust store path is filled in for
         * the report.
         */
        private ADConnectionInfo(Config adiConfig, boolean bConnected) {
           this.bConnected = bConnected;
           this.adiConfig = adiConfig;
           this.sErrorMessage = "";
           this.sDiagnosticMessage ="";
           this.sCertificateStorePath= SSLADConnection.tpTrustStorePath;
        }

        /**
         * Used when a probe fails before any check is recorded: not connected, carrying the error.
         */
        private ADConnectionInfo(Config adiConfig, ADException ade) {
            this(adiConfig, false);
            addException(ade);
        }

        /**
         * Used once the first root DSE read has succeeded.
         */
        private ADConnectionInfo(Config adiConfig, SupportInfo si) {
            this(adiConfig, true);
            this.si=si;            
        }

        void setUserBindSuccess(boolean bUserBindSuccess) {
            this.bUserBindSuccess = bUserBindSuccess;
        }

        void setBindTimeInMillis(long cBindTimeInMillis) {
            this.cBindTimeInMillis = cBindTimeInMillis;
        }

        /**
         * A null result or zero entries count as not found; otherwise the entry count is kept,
         * which is 1 for a base search.
         */
        void setSearchResult(SearchResult sr) {
            if (sr == null || sr.getEntryCount() == 0) {
                this.bSearchContextFound = false;
            }
            else {
                this.bSearchContextFound = true;
                this.cSearchContextEntityCount = sr.getEntryCount();
            }
        }

        /**
         * Only the latest error is kept; each call overwrites the earlier texts.
         */
        void addException(ADException ade) {
            this.sErrorMessage = ade.getMessage();
            this.sDiagnosticMessage = ade.getDiagnosticMessage();
        }

        /**
         * True when any of the four check flags is false; toString then prints the recorded error
         * texts.
         */
        boolean hasErrors() {
            return (!bConnected || !bUserBindSuccess || !bSearchContextFound || !bConnectedUntrusted);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if( adiConfig.getServerList().size() == 0)
                return "No server address provided";

            String sServer=adiConfig.getServerList().elementAt(0);

            if (this.si !=null)
               sServer=sServer + " [" + this.si.sHostname + "]";                  

            sb.append("\n------Connection Info for ").append(sServer).append("------").append("\n");
            sb.append("Establish Connection         : ").append(bConnected).append("\n");
            sb.append("Authenticate Service Account :").append(" "+bUserBindSuccess).append(" (").append(adiConfig.sAdminUsername).append(") ").append("\n");
            if(bUserBindSuccess)
                sb.append("Authentication Time          : ").append(this.cBindTimeInMillis).append(" millis").append("\n");

            // The search base is shown in parentheses only when one is configured.
            String sSearchBase = "";
            if (!adiConfig.sSearchContext.equals(""))
                sSearchBase  = "(" + adiConfig.sSearchContext + ")";
            sb.append("Verify Search Base           : ").append(bSearchContextFound).append(sSearchBase).append("\n");

            if(adiConfig.bSSL)
                sb.append("Verify Certificate           : ").append(this.bConnectedUntrusted).append(" (CertStorePath=").append(this.sCertificateStorePath).append(") ").append("\n");

            if (hasErrors()) {
                sb.append("Error Summary                : ").append(sErrorMessage).append("\n");
                sb.append("Error Detail                 : ").append(sDiagnosticMessage).append("\n");
            }

            if(this.bConnected)
              sb.append(this.si).append("\n");

           sb.append("------Connection Information End------").append("\n\n");

            return sb.toString();
        }
    }

    /**
     * Search Impl.
     */
    class ADSearch {

        /**
         * The attribute whose value searchUser returns as the login ID.
         */
        String  sLoginMapField;
        String  sSearchContext;
        String  sDomain;
        /**
         * Attributes requested in a user search; the constructor adds sLoginMapField to them.
         */
        private String[] saAttributes= {"cn","sn","uid","samAccountName","userPrincipalName"};
        /**
         * Time limit, in seconds, sent with each user search.
         */
        private final int   cMaxSearchTimeInSec=4;

        ADSearch(ADInfo.Config adiConfig) {
          this.sLoginMapField = adiConfig.sLoginMapField;
          this.sSearchContext =  adiConfig.sSearchContext;
          this.sDomain=adiConfig.sDomain;
          // Adding the map field to the default names makes sure it is requested along with them.
          StringSet   ssAttributes=new StringSet(saAttributes);
          ssAttributes.add(sLoginMapField);
          this.saAttributes=ssAttributes.toArray();

            // The Search Base may be a fully-qualified DN of a user, or the root of a tree.
            // Without a Search Base, the search starts at the domain.
            if (sSearchContext == null || sSearchContext.equals(""))
                sSearchContext = ADConnector.toDC(sDomain);
        }

        public  String  getPrincipalName(String sName) {
            return sName + "@" + sDomain;
        }

        /**
         * A base-scope read of the search context that names no attributes; only whether the entry
         * exists matters.
         */
        public SearchRequest  getSearchDNRequest() throws LDAPException {
            return new SearchRequest(sSearchContext,SearchScope.BASE, "(objectClass=*)", new String[0]);
        }

        /**
         * Check that the search context exists
         * @return search result for the search context entry
         * @throws ADException if the search context is invalid
         */
        public SearchResult searchDN() throws ADException {

            // Runs on lcpSearch, so createConnectionPools must have set it. Any LDAP failure, such
            // as NO_SUCH_OBJECT for a misspelt base, becomes "Invalid search context (...)".
            try {
                SearchRequest srRequest = getSearchDNRequest();
                return lcpSearch.search(srRequest);

            } catch (LDAPException le) {
                throw new ADException(le, "Invalid search context (" + sSearchContext +")");
            }
        }

        /**
         * Search user entity from Active directory. It looks for User Principal Name (user@domain)
         * and sAMAccountName (user).
         *
         * @param sUser user login name
         * @return loginID, the value of the login map field
         * @throws LDAPException if no user, several users or no login map field is found
         */
        public String searchUser(String sUser) throws LDAPException {

            String sPrincipalName = getPrincipalName(sUser);
            String  sFilter="(&(|(userPrincipalName=" + Filter.encodeValue(sPrincipalName) + ")(sAMAccountName=" + Filter.encodeValue(String.valueOf(sUser)) + "))(objectClass=user))";
            SearchRequest srRequest=new SearchRequest(sSearchContext, SearchScope.SUB, sFilter,saAttributes);
            srRequest.setTimeLimitSeconds(cMaxSearchTimeInSec);
            // A size limit of 5 lets several matches come back so they can be reported. With more
            // than 5 matches the search ends with a size-limit result, which the SDK raises as an
            // exception.
            srRequest.setSizeLimit(5);

            SearchResult srResult=lcpSearch.search(srRequest);

            // Exactly one entry is required; zero entries and several entries give different
            // result codes.
            if (srResult.getEntryCount() == 0) {
                throw  new LDAPException(ResultCode.NO_SUCH_OBJECT, "User not found in AD [Search Context=" + this.sSearchContext +"][User=" + sPrincipalName + "]");
            }
            else if (srResult.getEntryCount() > 1) {
                 throw  new LDAPException(ResultCode.INAPPROPRIATE_MATCHING, "Multiple entries found for this user");
            }
               SearchResultEntry   sre  = srResult.getSearchEntries().get(0);
                String sLoginID=sre.getAttributeValue(this.sLoginMapField);
                // A user without the map attribute fails with NO_SUCH_ATTRIBUTE, which
                // isNoSuchAttributeError recognises.
                if (sLoginID ==null) {
                    throw new LDAPException(ResultCode.NO_SUCH_ATTRIBUTE,"Invalid Login Map Field: " + this.sLoginMapField);
                }
                return sLoginID;
        }
    }

    /**
     * Wraps an LDAPException together with a display message; every constructor sets le, and plain
     * messages get a LOCAL_ERROR wrapper.
     */
    static class ADException extends Exception {
        LDAPException le;
        String sName;
        String sMessage;

        /**
         * The message becomes the localized "Active Directory Error" text, then "- ", then the
         * result code name.
         */
        ADException(LDAPException le) {
            this.le=le;
            sName = le.getResultCode().getName();
            sMessage=Text.get("T.Active Directory Error");
            sMessage=sMessage + "- " +sName;
        }

        /**
         * A caller's prefix replaces the localized text, so "Search X" with NO_SUCH_OBJECT gives
         * "Search X- no such object"; a null prefix keeps the default.
         */
        ADException(LDAPException le,String sMessage){
            this(le);
            if(sMessage!=null)
                this.sMessage=sMessage + "- " +sName;
        }

        /**
         * Plain-message form: the wrapper uses LOCAL_ERROR, sName is cleared and the message is
         * used unchanged.
         */
        ADException(String sMessage){
            this(new LDAPException(ResultCode.LOCAL_ERROR, sMessage));
            this.sName="";
            this.sMessage=sMessage;
        }

        public boolean isNoSuchAttributeError(){
            return (le !=null && le.getResultCode().intValue() == ResultCode.NO_SUCH_ATTRIBUTE_INT_VALUE);
        }

        @Override
        public String getMessage() {
            StringBuilder sb = new StringBuilder();
            if(sMessage!=null)
                sb.append(sMessage);

            return  sb.toString();
        }

        /**
         * The server's diagnostic text followed by "Exception: " and the wrapped exception's
         * toString, with no separator in between; without diagnostic text, only the toString is
         * returned.
         */
        public String getDiagnosticMessage()
        {
            String sDiagnostic=le.getDiagnosticMessage();
            if(sDiagnostic ==null)
                 return  getExceptionMessage();

            return  sDiagnostic + "Exception: " + getExceptionMessage();
        }

        public String getExceptionMessage()
        {
            return le.toString();
        }
    }

    /**
     * Runs callables on one static cached thread pool shared by all instances. It either waits
     * with a timeout, or checks the result later through a delayed event.
     */
    public static class TaskExecutor {
        private static ExecutorService   es = Executors.newCachedThreadPool();

        /**
         * Posted iTimeoutMillis after submission; when dispatched, it gives the task up to one
         * more second before deciding.
         */
        class TimeoutEvent extends Q.Event {
            Future          f;
            TimeoutHandler  th;

            TimeoutEvent(Future f, TimeoutHandler th) {
                this.f  = f;
                this.th = th;
            }

            @Override
            public void dispatch() {
                try {

                    Object  o = checkTimeout(f);
                    if (th != null)
                        th.handleSuccess(o);

                } catch (ADException ade) {
                    if (th != null)
                        th.handleException(ade);
                }
            }

            /**
             * Returns the task's result, or null when convertException returns without throwing.
             */
            private Object checkTimeout(Future f) throws ADException {

                try {
                    return f.get(1L, TimeUnit.SECONDS);

                } catch(Exception e) {
                    convertException(e);
                }

                return null;
            }
        }

        interface TimeoutHandler {
            void handleException(ADException ade);
            void handleSuccess(Object o);
        }

        /**
         * Blocks the caller for up to iTimeoutMillis; the result value is discarded and failures
         * are rethrown as ADException. A task that times out is not cancelled and keeps running.
         */
        private void  executeTaskSynchronous(Callable c,long iTimeoutMillis) throws ADException {

            try {
                Future f = es.submit(c);
                f.get(iTimeoutMillis, TimeUnit.MILLISECONDS);

            } catch(Exception e) {
                convertException(e);
            }
        }

        /**
         * Returns at once; the handler runs later from the TimeoutEvent, so the calling thread
         * never waits on the task.
         */
        void executeTaskASynchronous(Callable c,long iTimeoutMillis,TimeoutHandler th) {
            Future f=es.submit(c);
            s.post(iTimeoutMillis, new TimeoutEvent(f,th));
        }

        /**
         * Maps executor failures to ADException. A timeout and an interrupt get fixed messages, an
         * LDAPException cause is wrapped, and an ADException cause is rethrown as is. Any other
         * exception or cause returns normally.
         */
        private void convertException(Exception e) throws ADException {
            if (e instanceof TimeoutException) {
                throw new ADException("Operation timed out. ");
            }
            else if (e instanceof InterruptedException) {
                throw new ADException("Operation was interrupted");
            }

            else if (e instanceof ExecutionException) {

                ExecutionException ee = (ExecutionException) e;
                if (ee.getCause() instanceof LDAPException) {
                    throw new ADException((LDAPException) ee.getCause());
                }
                else if (ee.getCause() instanceof ADException) {
                    throw (ADException)ee.getCause();
                }
            }
        }

        /**
         * Waits with no time limit.
         */
        Object executeTask(Callable c) throws ExecutionException, InterruptedException {
            Future  f = es.submit(c);
            return f.get();
        }
    }

    public static class Util {
        /**
         * True for null or the empty string.
         */
        public static boolean isNull(String s) {
            return (s == null || s.equals(""));
        }
        /**
         * Collects named phase timings into one log line. start opens a phase and, on its first
         * call, fixes the overall start; stop closes the phase and appends "title=Nmillis; "; end
         * reports the total since the first start.
         */
        public static class Performance
        {
        	private Date dInitial;
        	private Date dStart;
        	private Date dEnd;
        	private String sMessage;
        	StringBuffer   sb;

    		public Performance(String sMessage)
    		{
    			this.sMessage=sMessage;
    			this.sb = new StringBuffer("");
    		}
    		
    		public void start()
    		{
    			// to compute total time between start and end
    			if(dInitial == null)
                     dInitial = new Date();
                
                dStart = new Date();
    		}

            /**
             * An alias of start, so it also fixes the overall start if none is set yet.
             */
            public void startTimer() {
                start();
            }


            /**
             * Returns the phase duration without adding it to the report.
             */
            public long stopTimer() {
                dEnd = new Date();
                return dEnd.getTime()  - dStart.getTime();
            }
    		
            public void stop(String sTitle) {
            	
                dEnd = new Date();
    			long lElapsed = dEnd.getTime() - dStart.getTime();
                sb.append(sTitle + "=" + lElapsed + "millis;");
                sb.append(" ");
    		}

            public String end(){
                return end(0);
            }
            
    		public String end(long iMillis){
        		return end(iMillis, true);
    		}

            /**
             * For example, phases a of 40 ms and b of 10 ms give "name: a=40millis; b=10millis;
             * (50mills)", assuming no gap between phases, when the total is at least iMillis;
             * otherwise the result is an empty string. With no start at all, the result is empty,
             * so end(0, false) returns the line whenever start has run.
             */
            public String end(long iMillis, boolean bPrint) {
            	
                dEnd = new Date();
                if (dInitial == null)
                    return "";

                long lElapsed = dEnd.getTime() - dInitial.getTime();
                // Only report if the elapsed time reaches the given threshold
                if(lElapsed >= iMillis)
                {
                    String sMessage = this.sMessage + ": " +sb.toString() + " ("+String.valueOf(lElapsed)+"mills)";

                    if(bPrint)
                        System.out.println(sMessage);
                    return  sMessage;
                }
                return "";
            }
		}
    }
}
