/*
 * Authenticates console, Active Directory, administrator, cluster and report-server logins for a
 * Server, and throttles repeated failures per source IP address. Each public check method builds a
 * one-shot Authenticator subclass. Its checkLogin runs a chain of checks that ends by throwing a
 * LoginResult holding either code 0 with audit details or an error code, so the outcome travels as
 * an exception rather than a return value. authenticate() then reports successes, logs rejections
 * and passes the code through checkRejectedLogin, which keeps the htRejections table shared by
 * every authenticator of this instance. The credential-only entry points skip reporting and
 * throttling and return the raw code.
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuthenticationMan{
	
	private static final Logger log = LoggerFactory.getLogger(AuthenticationMan.class);
	
	private Server s;

	private Hashtable htRejections; // K=IP address of call client V=RejectionSet of (sLogin, iTime)
	private int cMaxRejected; // Lock after this many failed login attempts
	private long cMaxRejectedPeriod; // Period in ms after which a rejection is forgotten
	
	private static final int cDefaultMaxRejected = 1000;
	private static final long cDefaultMaxRejectedPeriod = 60 * 1000;	
	// DOD Mode
	private static final int cDefaultMaxRejectedDOD = 3;
	// DOD Mode
	private static final long cDefaultMaxRejectedPeriodDOD = 120 * 1000;	

	private static final String sInternal = "000bfe2d06871109ce91868d80dfd5ab18955b27e066";

	public AuthenticationMan(Server s){
		this.s = s;
		htRejections = new Hashtable();
		ServerConfig sc = s.getConfig();
		// The defaults handed to the config getters depend on the license mode, so the license
		// manager must already exist when this constructor runs: in DOD mode they are 3 attempts
		// per 120000 ms, otherwise 1000 per 60000 ms.
		cMaxRejected = sc.getMaxRejectedLogins(getDefaultMaxRejected());
		cMaxRejectedPeriod = sc.getMaxRejectedLoginsPeriod(getDefaultMaxRejectedPeriod());
	}	

	private int getDefaultMaxRejected(){
		return s.getLicenseMan().isDOD() ? cDefaultMaxRejectedDOD : cDefaultMaxRejected;
	}

	private long getDefaultMaxRejectedPeriod(){
		return s.getLicenseMan().isDOD() ? cDefaultMaxRejectedPeriodDOD : cDefaultMaxRejectedPeriod;
	}

	public int checkLoginUser(int iSession, String sLogin, User u, String sPassword, String sIPAddr, long iTimestamp){
		return new UserAuthenticator(iSession, sLogin, u, sPassword, sIPAddr, iTimestamp).authenticate();
	}
	
	public int checkADLoginUser(int iSession, String sLogin, String sADLoginID, User u, String sPassword, String sIPAddr, long iTimestamp, ADInfo.Config adiConfig){
		return new ADUserAuthenticator(iSession, sLogin, sADLoginID, u, sPassword, sIPAddr, iTimestamp, adiConfig).authenticate();
	}
	
	/**
	 * Only utAdmin or utUser is chosen here, so a tiered-admin check is never requested through
	 * this method.
	 */
	public int checkADUserCredentials(int iSession, String sLogin, User u, String sLoginName, String sPassword, long iTimestamp, boolean bCheckAdmin, ADInfo.Config adiConfig){
		if ( bCheckAdmin ){
			return new ADUserCredentialChecker(iSession, sLogin, u, sLoginName, sPassword, iTimestamp, ADUserCredentialChecker.utAdmin, adiConfig).authenticate();
		}
		else{
			return new ADUserCredentialChecker(iSession, sLogin, u, sLoginName, sPassword, iTimestamp, ADUserCredentialChecker.utUser, adiConfig).authenticate();
		}
	}

	public int checkADLoginAdmin(int iSession, String sLogin, String sADLoginID, User u, String sADPassword, String sIPAddr, long iTimestamp, ADInfo.Config adiConfig){
		return new ADAdminAuthenticator(iSession, sLogin, sADLoginID, u, sADPassword, sIPAddr, iTimestamp, adiConfig).authenticate();
	}
	
	/**
	 * The sLogin argument is not used: credentials are checked under the VAI login with this
	 * host's name as the address, and nothing is audited or counted toward a lockout.
	 */
	public int checkUserCredentials(int iSession, String sLogin, User u, String sPassword, long iTimestamp){
		return new UserAuthenticator(iSession, AdminSession.sVAILogin, u, sPassword, NetworkMan.getHostName(), iTimestamp).checkCredentials();
	}
		
	public int checkLoginAdmin(int iSession, String sLogin, String sLoginName, String sPassword, String sIPAddr, long iTimestamp,
															String sAppName, String sCertificate){
		return new AdminAuthenticator(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp, sAppName, sCertificate).authenticate();
	}

	public int checkAdminCredentials(int iSession, String sLogin, String sLoginName, String sPassword, long iTimestamp,
															String sAppName, String sFileName){
		// sFileName is passed in the certificate slot, so when sAppName is non-empty
		// AdminAuthenticator reads the certificate from that file inside the application
		// directory.
		return new AdminAuthenticator(iSession, AdminSession.sVAILogin, sLoginName, sPassword, NetworkMan.getHostName(), iTimestamp, 
																			sAppName, sFileName).checkCredentials();
	}
	
	/**
	 * Writes only when the path resolves inside the application directory. On success the cluster
	 * is told about the file so other members can pick it up; returns 0 or the write-failed code.
	 */
	public int writeAppCertificateFile(String sAppName, String sFileName, Certificate c){
		if (!isInApplicationDir(sAppName, sFileName) || !c.toFile(getFullCertificateFileName(sAppName, sFileName)))
			return VAIConnection.errCertificateFileWriteFailed;
		s.getClusterMan().notifyUpdateFiles(new FileInfoSet(new FileInfo(getFullCertificateFileName(sAppName, sFileName))));
		return 0;
	}

	private String getFullCertificateFileName(String sAppName, String sFileName){
		return s.getSystemInfo().getApplicationDir(sAppName) + "/" + sFileName;
	}

	/**
	 * Compares canonical paths so that ".." segments and links cannot escape the directory. The
	 * trailing separator stops a directory such as "apps/a" from matching "apps/ab/x". Any
	 * IOException counts as outside.
	 */
	private boolean isInApplicationDir(String sAppName, String sFileName){
		try{
			String sDir = new java.io.File(s.getSystemInfo().getApplicationDir(sAppName) + "/").getCanonicalPath();
			String sPath = new java.io.File(getFullCertificateFileName(sAppName, sFileName)).getCanonicalPath();
			return sPath.startsWith(sDir.endsWith(java.io.File.separator) ? sDir : sDir + java.io.File.separator);
		}
		catch (java.io.IOException e){
			return false;
		}
	}

	private abstract class Authenticator{

		protected int iSession; // Session #
		protected String sLogin; // VAI, eg.
		protected String sPassword; // Encrypted
		protected String sIPAddr; // Source IP address
		protected long iTimestamp; // Time stamp sent by client

		public Authenticator(int iSession, String sLogin, String sPassword, String sIPAddr, long iTimestamp){
			this.iSession = iSession;	
			this.sLogin = sLogin;
			this.sPassword = sPassword;
			this.sIPAddr = sIPAddr;
			this.iTimestamp = iTimestamp;
		}

		/**
		 * checkLogin is expected to decide by throwing; 0 is returned only if it completes without
		 * throwing.
		 */
		public int authenticate(){
			try {
				checkLogin();
				return 0;
			}
			catch (LoginResult r){
				// Log if user is rejected				
				if (r.getResultCode() == 0){					
					r.sendLoginInfo();
					r.audit();
				}
				else
					log.warn("REJECTED LOGIN. Login=" + sLogin + " Result code=" + r.getResultCode() + " IP Addr=" + sIPAddr);
				// Successes go through throttling too, so a correct password from a locked address
				// still returns ErrorLoginLocked.
				return checkRejectedLogin(r.getResultCode());
			}
		}

		public int checkCredentials(){
			try {
				checkLogin();
				return 0;
			}
			catch (LoginResult r){
				return r.getResultCode();
			}
		}

		private String getIPAddr(){
			return sIPAddr;
		}

		/**
		 * Rejections are keyed by IP address. Expired entries are swept before any test, so only
		 * failures within cMaxRejectedPeriod count. The lock test counts entries for this login
		 * from this address, while the alert fires when all entries for the address exceed
		 * cMaxRejected. A success from an address with no set records nothing and returns 0
		 * straight away.
		 */
		private int checkRejectedLogin(int iResultCode){
			RejectionSet rs = (RejectionSet)htRejections.get(sIPAddr);
			if (rs == null){
				if (iResultCode == 0)
  				return 0;
				rs = new RejectionSet(sLogin);
				htRejections.put(sIPAddr, rs);
			}
			sweepAll();
			if (rs.areTooManyRejections(sLogin))
				return SessionResult.ErrorLoginLocked;		
			if (iResultCode != 0){
				rs.add(new Rejection(sLogin));
				if (rs.size() > cMaxRejected){
					log.warn("Intrusion warning - too many failed login attempts for " + sLogin + " from: " + sIPAddr + " using login name: " + getLoginName());
					s.getMailMan().sendAlert(Text.format("T.WARNING: too many failed Syvario login attempts from %1 client at IP address %2 using login name: %3", sLogin, sIPAddr, getLoginName()));
						return SessionResult.ErrorLoginLocked;
				}
			}		
			return iResultCode;
		}


		/**
		 * Ages out old rejections for every address and drops sets that become empty, so the table
		 * only keeps addresses with recent failures. A set just created for the current address
		 * survives because its entry is fresh.
		 */
		private void sweepAll(){
			Enumeration e = htRejections.keys();
			while (e.hasMoreElements()){
				String sIPAddr = (String)e.nextElement();
				RejectionSet rs = (RejectionSet)htRejections.get(sIPAddr);
				rs.sweep();
				if (rs.size() == 0)
					htRejections.remove(sIPAddr);
			}
		}

		private RejectionSet getRejections(String sIPAddr){
			RejectionSet rs = (RejectionSet)htRejections.get(sIPAddr);
			if (rs == null){
				rs = new RejectionSet();
				htRejections.put(sIPAddr, rs);
			}
			return rs;
		}

		/**
		 * The client sends a fingerprint of the stored password joined to its own timestamp, so
		 * the check recomputes that fingerprint and compares it. For example, a stored value "abc"
		 * with timestamp 1700 must match the fingerprint of "abc#1700".
		 */
		protected boolean matchesPassword(String s){
			return sPassword.equals(PKCrypto.makeFingerPrint(s + "#" + iTimestamp));
		}
		
		/**
		 * Decrypts the client value and removes "#" plus the timestamp, for example "secret#1700"
		 * becomes "secret". replaceAll removes every occurrence, not only the trailing one.
		 */
		protected String getPasswordForAD(String s){
			String sPassword = PKCrypto.decryptString( s );
			String sPostFix = "#" + iTimestamp;
			return sPassword.replaceAll(sPostFix, "");
		}

		/**
		 * Both succeed and fail always throw, so no statement after a call to either one runs in a
		 * check method.
		 */
		protected void succeed(String sOperation, String sAuditName, boolean bAuthenticated) throws LoginResult {
			throw new LoginResult(sOperation, sAuditName, bAuthenticated, 0);
		}

		protected void fail(String sAuditName, int iResultCode) throws LoginResult {
			throw new LoginResult("", sAuditName, false, iResultCode);
		}

		protected abstract void checkLogin() throws LoginResult;		
		protected abstract User getUser();
		protected abstract String getLoginName();		

		/**
		 * Extends Throwable, so every check that can decide the login must declare it. It carries
		 * the audit details needed once the result is known.
		 */
		protected class LoginResult extends Throwable{
			private String sOperation;
			private String sAuditName;
			private boolean bAuthenticated;
			private int iResultCode;

			public LoginResult(String sOperation, String sAuditName, boolean bAuthenticated, int iResultCode) {
				this.sOperation = sOperation;
				this.sAuditName = sAuditName;
				this.bAuthenticated = bAuthenticated;
				this.iResultCode = iResultCode;
			}
			
			public void sendLoginInfo(){		
				s.getServerStream().sendLoginInfo(iSession, getLoginName(), getIPAddr(), bAuthenticated);				
			}

			/**
			 * fail always passes an empty operation, so failures are never written to the audit
			 * log here.
			 */
			public void audit(){
				if (!sOperation.equals(""))
					ReportLog.audit(getLoginName(), sOperation, sAuditName);
			}

			public int getResultCode(){
				return iResultCode;
			}
		}
	}	

	private class Rejection{
		public String sLogin;
		public long iTime;

		public Rejection(String sLogin){
			this.sLogin = sLogin;
			iTime = System.currentTimeMillis();
		}
	}

	/**
	 * Holds the rejections from one IP address, possibly for several login names.
	 */
	private class RejectionSet{

		private Vector vRejection;
	
		public RejectionSet(String sLogin){
			this();
			add(new Rejection(sLogin));
		}

		public RejectionSet(){
			vRejection = new Vector();
		}

		/**
		 * Counts only entries for the given login. With cMaxRejected set to 3, a fourth matching
		 * entry within the period locks that login from this address.
		 */
		public boolean areTooManyRejections(String sLogin){
			int c = 0;
			for (int i=0; i<size(); i++)
				if (sLogin.equals(elementAt(i).sLogin))
					++c;
			return c > cMaxRejected;
		}

		public void add(Rejection r){
			vRejection.addElement(r);
		}

		public Rejection elementAt(int i){
			Debug.assertx(0<=i && i<size());
			return (Rejection)vRejection.elementAt(i);
		}

		public int size(){
			return vRejection.size();
		}

		public void sweep(){
			long iNow = System.currentTimeMillis();					
			// Walks backwards so that removing an element does not shift the indices still to be
			// visited.
			for (int i=size(); i-->0; )
				if (iNow - elementAt(i).iTime > cMaxRejectedPeriod)
					vRejection.removeElementAt(i);
		}

	}

	private class UserAuthenticator extends Authenticator{

		private User u;

		public UserAuthenticator(int iSession, String sLogin, User u, String sPassword, String sIPAddr, long iTimestamp){
			super(iSession, sLogin, sPassword, sIPAddr, iTimestamp);
			this.u = u;
		}

		public User getUser(){
			return u;
		}		

		public String getLoginName(){
			return u.getLogin();
		}

		protected void checkLogin() throws LoginResult {
			// A user console login is accepted with either the user's own password or the system
			// administrator password.
			if (!matchesPassword(u.getPassword()) && !matchesPassword(s.getSystemInfo().sAdminPassword))
				fail(u.getName(), SessionResult.ErrorBadPassword);
			else
				succeed(Text.get("T.Login User Console"), u.getName(), false);
		}
	}

	private class ADUserAuthenticator extends Authenticator{

		private User u;
		private ADInfo.Config adiConfig;
		private String sADLoginID;

		public ADUserAuthenticator(int iSession, String sLogin, String sADLoginID, User u, String sPassword, String sIPAddr, long iTimestamp, ADInfo.Config adiConfig){
			super(iSession, sLogin, sPassword, sIPAddr, iTimestamp);
			this.adiConfig = adiConfig;
			this.u = u;
			this.sADLoginID = sADLoginID;
		}

		public User getUser(){
			return u;
		}		

		public String getLoginName(){
			return u.getLogin();
		}

		protected void checkLogin() throws LoginResult {
			try{
				// The AD password is first recovered from the encrypted, timestamped value, and AD
				// errors are reported to the client as a bad password.
				boolean bResult = s.getActiveDirectoryMan().authenticate(adiConfig, sADLoginID, getPasswordForAD(sPassword));
				if (bResult)
					succeed(Text.get("T.Login User Console"), u.getName(), false);
				else
					fail(u.getName(), SessionResult.ErrorBadPassword);
			}
			catch (ADConnector.ADException ade){
				log.warn("[CheckLogin][Login=" + sLogin + "] " + ade.getDiagnosticMessage() );
				fail(u.getName(), SessionResult.ErrorBadPassword);
			}
		}
	}
	
	private class ADUserCredentialChecker extends Authenticator{

		private User u;
		private ADInfo.Config adiConfig;
		private int iUserType;
		private String sLoginName;

		public final static int utUser = 0;
		public final static int utAdmin = 1;
		public final static int utTieredAdmin = 2;

		public ADUserCredentialChecker(int iSession, String sLogin, User u, String sLoginName, String sPassword, long iTimestamp, int iUserType, ADInfo.Config adiConfig){
			// No client IP address is tracked for credential checks
			super(iSession, sLogin, sPassword, "", iTimestamp);
			this.adiConfig = adiConfig;
			this.u = u;
			this.iUserType = iUserType;
			this.sLoginName = sLoginName;
		}

		public User getUser(){
			return u;
		}		

		public String getLoginName(){
			return sLoginName;
		}

		/**
		 * Overrides authenticate so that AD credential checks bypass throttling, login
		 * notifications and auditing. After a successful AD bind checkLogin returns normally, and
		 * checkUserAdmin decides the final code.
		 */
		public int authenticate(){
			try {
				checkLogin();
				checkUserAdmin();
				return 0;
			}
			catch (LoginResult r){
				return r.getResultCode();
			}
		}		

		protected void checkLogin() throws LoginResult {
			try{
				boolean bResult = s.getActiveDirectoryMan().authenticate(adiConfig, getLoginName(), getPasswordForAD(sPassword));
				if (!bResult)
					fail("", SessionResult.ErrorBadPassword);
			}
			catch (ADConnector.ADException ade){
				log.warn("[CheckLogin][Login=" + getLoginName() + "] " + ade.getDiagnosticMessage() );
				fail("", SessionResult.ErrorBadPassword);
			}
		}
		
		/**
		 * A null user fails before the switch. utUser returns normally, which gives 0.
		 * utTieredAdmin accepts a tiered admin and, by falling into the next case, also a full
		 * admin. An unmatched role or type reaches ErrorBadCredentials.
		 */
		private void checkUserAdmin() throws LoginResult{
			User u = getUser();
			if (u == null)
				fail("", SessionResult.ErrorNoSuchUser);
			// A tiered admin check falls through to the admin check
			switch ( iUserType ){
				case utUser: return;
				case utTieredAdmin: if ( u.isTieredAdmin() ) succeed(Text.get("Check Tiered Admin User"), u.getName(), false);
				case utAdmin: if ( u.isAdmin() ) succeed(Text.get("Check Admin User"), u.getName(), false);
			}
			fail("", SessionResult.ErrorBadCredentials);
		}		
	}

	private class ADAdminAuthenticator extends Authenticator{
		private User u;
		private String sADLoginID;
		private ADInfo.Config adiConfig;

		public ADAdminAuthenticator(int iSession, String sLogin, String sADLoginID, User u, String sPassword, String sIPAddr, long iTimestamp, ADInfo.Config adiConfig){
			super(iSession, sLogin, sPassword, sIPAddr, iTimestamp);
			this.u = u;
			this.adiConfig = adiConfig;
			this.sADLoginID = sADLoginID;
		}
		
		protected User getUser(){
			return u;
		}

		protected String getLoginName(){
			return u.getLogin();
		}
		
		private String getADLoginID(){
			return sADLoginID;
		}

		/**
		 * checkUserAdmin throws on every decisive outcome, so reaching the fail means the AD bind
		 * worked but the user is neither admin nor tiered admin.
		 */
		protected void checkLogin() throws LoginResult{
			checkUserAdmin();
			fail("", SessionResult.ErrorBadCredentials);
		}

		private void checkUserAdmin() throws LoginResult{
			User u = getUser();
			if (u == null)
				fail("", SessionResult.ErrorNoSuchUser);
			if ( !authenticateADUser() )
				fail(u.getName(), SessionResult.ErrorBadPassword);
			if (u.isAdmin())
				succeed(Text.get("Login Admin Console"), u.getName(), true);
			if (u.isTieredAdmin())
				succeed(Text.get("Login Tiered Admin Console"), u.getName(), true);				
		}
		
		private boolean authenticateADUser(){
			try{
				return s.getActiveDirectoryMan().authenticate(adiConfig, getADLoginID(), getPasswordForAD(sPassword));
			}
			catch (ADConnector.ADException ade){
				log.warn("[authenticateADUser][LoginName=" + getADLoginID() +"] " + ade);
				return false;
			}
		}
	}
	
	private class AdminAuthenticator extends Authenticator{

		private String sLoginName;

		private String sAppName;
		private String sCertificate;

		public AdminAuthenticator(int iSession, String sLogin, String sLoginName, String sPassword, String sIPAddr, long iTimestamp,
															String sAppName, String sCertificate){
			super(iSession, sLogin, sPassword, sIPAddr, iTimestamp);
			this.sLoginName = sLoginName;
			this.sAppName = sAppName;
			this.sCertificate = sCertificate;
		}

		protected User getUser(){
			return s.getUserMan().getUserWithLogin(sLoginName);
		}

		protected String getLoginName(){
			return sLoginName;
		}

		/**
		 * Order matters because the first check that throws decides. The internal console, cluster
		 * and report-server logins are granted by address before any password rule applies. An
		 * empty-password fingerprint is rejected before any password-based check. Named users are
		 * tried last.
		 */
		protected void checkLogin() throws LoginResult {
			checkConsole();			
			checkCluster();
			checkReportServer();
			checkNonBlankPassword();
			checkVAI();
			checkDefaultAdministrator();
			checkUserAdmin();
			fail("", SessionResult.ErrorBadCredentials);
		}		

		private void checkConsole() throws LoginResult{
			// Needs the console login with an empty login name, coming from this host or a cluster
			// member.
			if (sLogin.equals(AdminSession.sConsoleLogin) && sLoginName.equals(Constants.sEmpty) && 
						   (NetworkMan.isThisHost(sIPAddr) || s.getClusterMan().isClusterMember(sIPAddr)))
				succeed(Constants.sEmpty, Constants.sEmpty, true);
		}	

		private void checkCluster() throws LoginResult{
			// The restore check applies only to the "Cluster" login; the split-brain login from a
			// cluster member is always accepted.
			if ((sLogin.equals("Cluster") || sLogin.equals(AdminSession.sSplitBrainLogin)) && s.getClusterMan().isClusterMember(sIPAddr))
				if ( sLogin.equals("Cluster") && s.getClusterMan().isEmptyAfterFailedRestore() )
					// Do not allow a standby to connect to the primary unless the primary has been restored
					// successfully from a backup after a failed installation.
					fail(Constants.sEmpty, SessionResult.ErrorSystemNotRestored);
				else
					succeed(Text.get("T.Login Standby Cluster Member"), Constants.sEmpty, true);
		}		

		private void checkReportServer() throws LoginResult{
			if (sLogin.equals(AdminSession.sReportServerLogin) && NetworkMan.areSameHost(sIPAddr, s.getSystemInfo().ri.sIPAddr))
				succeed(Text.get("T.Login Report Server"), Constants.sEmpty, true);
		}		

		private void checkNonBlankPassword() throws LoginResult{
			// Check password against a blank string. If that matches the hashed password, 
			// disallow it. This is a security vulnerability and administrators must be given no chance to use it 
			if (matchesPassword(Constants.sEmpty)){
				// The rejection code is the same either way; only the audit name differs,
				// depending on whether the login name maps to a user.
				User u = getUser();
				if (u == null)
					fail(Constants.sEmpty, 31);
				else
					fail(u.getName(), 31);
			}
		}		
		
		private void checkVAI() throws LoginResult{
			// Every sub-check may throw first. Reaching the admin test means the user exists and
			// its password fingerprint matched, and only an admin user is then accepted.
			if (sLogin.equals(AdminSession.sVAILogin)){
				checkLicense();
				checkApplicationServer();
				checkCertificate();
				checkDefaultAdministrator();
				checkUser();
				if (getUser().isAdmin())
					succeed(Text.get("T.Login VAI"), Constants.sEmpty, true);
				else
					fail(Constants.sEmpty, SessionResult.ErrorBadCredentials);
			}
		}

		private boolean isClusterNodeOrLoopback(){
			return NetworkMan.isThisHost(sIPAddr) || sIPAddr.equalsIgnoreCase("127.0.0.1") || s.getClusterMan().isClusterMember(sIPAddr);
		}
		
		private void checkApplicationServer() throws LoginResult{					
			// An empty configured list means no restriction, and this host, loopback or cluster
			// members are always allowed. For example, a setting of "hostA, hostB" lets a caller
			// through only if it resolves to the same host as one of them; otherwise it gets
			// ErrorNotFromAppServer.
			StringSet ssIPAddrs = StringSet.fromDelimitedTrim(s.getSystemInfo().ai.sIPAddr, Constants.sComma);
			if (!ssIPAddrs.isEmpty() && !isClusterNodeOrLoopback()){
				for (int i=0; i<ssIPAddrs.size(); ++i){
					if (NetworkMan.areSameHost(sIPAddr, ssIPAddrs.elementAt(i)))
						return;
				}
				fail(Constants.sEmpty, SessionResult.ErrorNotFromAppServer);
			}
		}

		private void checkLicense() throws LoginResult{
		}
		
		/**
		 * With no certificate, control returns to the remaining VAI checks. Otherwise the
		 * certificate names an admin whose stored password must open it and match its embedded
		 * password, and that login must be an admin. The client may then match any password in the
		 * certificate. Failing that, it is accepted only when the certificate allows user-ID
		 * passwords and the user's own password matches.
		 */
		private void checkCertificate() throws LoginResult{
			if (sCertificate.equals(Constants.sEmpty))
				return;
			if (!sAppName.equals(Constants.sEmpty))
				sCertificate = readCertificateFile(sAppName, sCertificate);
			String sAdminLogin = Certificate.getAdminLoginFromString(sCertificate);
			if (sAdminLogin == null)
				fail(Constants.sEmpty, SessionResult.ErrorInvalidCertificate);
			String sAdminPassword = getPassword(sAdminLogin);
			if (sAdminPassword == null)
				fail(Constants.sEmpty, SessionResult.ErrorInvalidCertificate);
			Certificate c = Certificate.fromString(sCertificate, sAdminPassword);
			if (c == null || !c.getAdminPassword().equals(sAdminPassword))
				fail(Constants.sEmpty, SessionResult.ErrorInvalidCertificate);
			if (!isAdmin(sAdminLogin, sAdminPassword))
				fail(Constants.sEmpty, SessionResult.ErrorBadCredentials);
			StringSet ssPasswords = c.getPasswords();
			for (int i=0; i<ssPasswords.size(); ++i)
				if (matchesPassword(ssPasswords.elementAt(i)))
					succeed(Text.get("T.Login VAI"), Constants.sEmpty, true);
			if (!c.isUserIDPassword())
				fail(Constants.sEmpty, SessionResult.ErrorBadCredentials);
			checkUser();
			succeed(Text.get("T.Login VAI"), Constants.sEmpty, true);
		}

		private String readCertificateFile(String sAppName, String sFileName) throws LoginResult{
			if (!isInApplicationDir(sAppName, sFileName))
				fail(Constants.sEmpty, SessionResult.ErrorCertificateFileRead);
			String sCertificate = Certificate.readFile(getFullCertificateFileName(sAppName, sFileName));
			if (sCertificate == null)
				fail(Constants.sEmpty, SessionResult.ErrorCertificateFileRead);
			return sCertificate;
		}

		private String getPassword(String sLoginName){
			// The localized Administrator name resolves to the system administrator password
			// rather than to a user record.
			if (isAdministrator(sLoginName))
				return s.getSystemInfo().sAdminPassword;
			User u = s.getUserMan().getUserWithLogin(sLoginName); 			
			if (u == null)
				return null;
			return u.getPassword();
		}

		private boolean isAdmin(String sLoginName, String sPassword){
			if (isAdministrator(sLoginName))
				return sPassword.equals(s.getSystemInfo().sAdminPassword);
			User u = s.getUserMan().getUserWithLogin(sLoginName); 			
			return u != null && u.isAdmin() && u.getPassword().equals(sPassword);
		}

		private void checkUser() throws LoginResult{
			User u = getUser();
			if (u == null)
				fail(Constants.sEmpty, SessionResult.ErrorNoSuchUser);
			if (!matchesPassword(u.getPassword()))
				fail(u.getName(), SessionResult.ErrorBadPassword);
		}		

		private void checkUserAdmin() throws LoginResult{
			User u = getUser();
			if (u == null)
				fail(Constants.sEmpty, SessionResult.ErrorNoSuchUser);
			// Like the console path, an admin or tiered-admin user may also log in with the system
			// administrator password.
			if (!matchesPassword(u.getPassword()) && !matchesPassword(s.getSystemInfo().sAdminPassword))
				fail(u.getName(), SessionResult.ErrorBadPassword);
			if (u.isAdmin())
				succeed(Text.get("T.Login Admin Console"), u.getName(), true);
			if (u.isTieredAdmin())
				succeed(Text.get("T.Login Tiered Admin Console"), u.getName(), false);
		}		

		private void checkDefaultAdministrator() throws LoginResult{
            // Applies only to the localized Administrator name. It accepts the system
            // administrator password from anywhere, or the fingerprint of the fixed internal
            // string only when the request comes from this host, and otherwise rejects rather than
            // falling through.
            if (isAdministrator(sLoginName)){
                if (matchesPassword(s.getSystemInfo().sAdminPassword) || (NetworkMan.isThisHost(sIPAddr) && matchesPassword(sInternal)))
                    succeed(Text.get("T.Login Admin Console"), Constants.sEmpty, true);
                else
                    fail("Administrator", SessionResult.ErrorBadPassword);
            }
        }

		private boolean isAdministrator(String sLoginName){
			return Text.equalsIgnoreCase(sLoginName, Text.get("T.Administrator"));
		}
	}	
	
}
