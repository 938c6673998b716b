package vai;

import server.BadgeStatusSet;
import server.CallCountSet;
import server.Certificate;
import server.ConsoleStream;
import server.ControlStream;
import server.DLException;
import server.EntityData;
import server.ErrorInfo;
import server.KVSet;
import server.MACAddr;
import server.NameInfo;
import server.NameInfoSet;
import server.PKCrypto;
import server.SRTParms;
import server.ServerController;
import server.StringSet;
import server.SystemInfo;
import server.Text;
import server.ThirdPartyCallInfo;
import server.UserData;
import server.UserInfo;
import server.VSDataOutputStream;
import server.VSet;

public class VAI
{
    // Variables:

    // session-specific:
    private ErrorInfo ei;
    private ConsoleStream cs;
    private LicenseInfo li;

    // static:
    private static final String sVersion = "1.0";

    // Access to console stream:

    private ConsoleStream getCS() throws VAIException
    {
        // Code 23 is raised whenever no session is open: before any open call, after close(), or
        // after a failed open, since every failed open closes.
        if (cs == null)
            error(23);
        return cs;
    }

    // Open, close and server control:

    public String openWithADLogin(String sServerList, String sADLogin, String sADPassword,
                                  String sIPAddress, String sADConfigName,
                                  VAIListener listener) throws VAIException
    {
        ei = new ErrorInfo();
        cs = new ConsoleStream(sServerList, "VAI", listener);
        // The steps run in order and || stops at the first failure, so later steps are skipped.
        // Unlike open(), name info and license info are fetched here before any login.
        if (!cs.startSession(ei) || !cs.refreshNameInfo(ei)
            || !getServerLicenseInfo())
        {
            // The message and code are read from cs before close(), because close() sets cs to
            // null and reading them afterwards would throw NullPointerException.
            String sError = cs.getErrorMessage();
            int iResultCode = cs.getResultCode();

            close();
            error(sError, iResultCode);
            // error() always throws, so this return is never reached. Java still requires it
            // because the compiler cannot see that a void method never returns.
            return null;
        }

        StringBuffer sbUserName = new StringBuffer();
        // Success is judged by ei's result code, not by the returned UserInfo. A nonzero code
        // closes the session and throws.
        UserInfo ui = cs.loginADUser(sADLogin, sADPassword, sIPAddress,
                                     sbUserName, sADConfigName, ei);
        if (ei.getResultCode() != 0)
        {
            close();
            error(ei.getErrorMessage(), ei.getResultCode());
            return null;
        }

        // Returns the login name held in the UserInfo from the AD login.
        return ui.p.sLogin;
    }

    public void open(String sServerList, String sLogin, String sPassword,
                     VAIListener listener) throws VAIException
    {
        ei = new ErrorInfo();
        cs = new ConsoleStream(sServerList, "VAI", listener);
        // Here loginAdmin runs before refreshNameInfo and the license request; a failure at any
        // step skips the rest.
        if (!cs.startSession(ei) || !cs.loginAdmin(sLogin, sPassword, ei)
            || !cs.refreshNameInfo(ei)
            || !getServerLicenseInfo())
        {
            // The message and code are taken before close() for the same reason: close() sets cs
            // to null.
            String sError = cs.getErrorMessage();
            int iResultCode = cs.getResultCode();

            close();
            error(sError, iResultCode);
        }
    }

    /**
     * Opens a connection to phoneServer using a certificate.
     * @param sServerList list of phone servers.
     * @param sLogin The admin login.
     * @param sPassword The admin password.
     * @param sCertificate The certificate string.
     * @param listener VAI listener. May be null.
     * @throws VAIException VAI error.
     */
    public void openWithCertificateString(String sServerList, String sLogin, String sPassword,
                                    String sCertificate, VAIListener listener)
                              throws VAIException
    {
        // An empty application name is passed, so this opens without one.
        openWithCertificate(sServerList, sLogin, sPassword, "", sCertificate ,listener );
    }


    /**
     * Opens a connection to phoneServer using a certificate file.
     * @param sServerList list of phone servers.
     * @param sLogin The admin login.
     * @param sPassword The admin password.
     * @param sFileName The certificate file.
     * @param listener VAI listener. May be null.
     * @throws VAIException VAI error.
     */
    public void openWithCertificateFile(String sServerList, String sLogin, String sPassword,
                                    String sFileName, VAIListener listener)
                              throws VAIException
    {
        // The file is read before connecting, so an unreadable file throws code 29 and no session
        // is started.
        String sCertificate = readCertificateFile(sFileName);

        openWithCertificate(sServerList, sLogin, sPassword, "", sCertificate , listener);
    }

    /**
     * Opens a connection to phoneServer using a certificate file.
     * @param sServerList list of phone servers.
     * @param sLogin The admin login.
     * @param sPassword The admin password.
     * @param sAppName The application name.
     * @param sFileName The certificate file.
     * @param listener VAI listener. May be null.
     * @throws VAIException VAI error.
     */
    public void openWithAppCertificateFile(String sServerList, String sLogin, String sPassword,
                                    String sAppName, String sFileName, VAIListener listener)
                              throws VAIException
    {
        // An empty application name is rejected with code 29 before any connection is made. A null
        // name throws NullPointerException from equals().
        if (sAppName.equals(""))
            error(Text.get("T.Invalid application name"), 29);

        openWithCertificate(sServerList, sLogin, sPassword, sAppName, sFileName , listener);
    }

    private String readCertificateFile(String sFileName) throws VAIException
    {
        // Certificate.readFile returns null on failure, which is reported as code 29.
        String sCertificate = Certificate.readFile(sFileName);
        if (sCertificate == null)
            error(29);
        return sCertificate;
    }

    private void openWithCertificate(String sServerList, String sLogin, String sPassword,
                                    String sAppName, String sCertificate, VAIListener listener)
                              throws VAIException
    {
        ei = new ErrorInfo();
        cs = new ConsoleStream(sServerList, "VAI", listener);
        // The same step order as open(). The empty third argument and sAppName are passed through
        // unchanged.
        if (!cs.startSession(ei) || !cs.loginAdmin(sLogin, sPassword, "", sAppName, sCertificate, ei)
            || !cs.refreshNameInfo(ei)
            || !getServerLicenseInfo())
        {
            close();
            // error() reads ei, which close() leaves in place, so the cause of the failed step is
            // still reported after the disconnect.
            error();
        }
    }

    /**
     * On failure li is left unchanged, and the cause stays in ei and cs for the caller's error
     * report.
     */
    private boolean getServerLicenseInfo() {
        server.LicenseInfo sli = cs.getLicenseInfo(ei);
        if (sli == null) return false;
        li = new LicenseInfo(sli);
        return true;
    }

    /**
     * Checks user credentials.
     * @param sLogin The user login.
     * @param sPassword The compliment of the user password.
     * @return true if login succeeded; false if credentials not valid.
     * @throws VAIException in the case of internal error or connection timeout.
     */
    public boolean checkUserCredentials(String sLogin, String sPassword)
                              throws VAIException
    {
        if (getCS().checkUserCredentials(sLogin, sPassword, ei))
            return true;

        // getCS() above has already shown that cs is non-null. Result codes 5, 6 and 31 count as
        // rejected credentials and yield false; any other code throws.
        switch (cs.getResultCode())
        {
        case 5:
        case 6:
        case 31:
            break;

        default:
            error();
            break;
        }

        return false;
    }

    /**
     * Checks Active Directory user credentials.
     * @param sLogin The user login.
     * @param sPassword The compliment of the user password.
     * @param sADConfigName AD configuration name.
     * @return true if login succeeded; false if credentials not valid.
     * @throws VAIException in the case of internal error or connection timeout.
     */
    public boolean checkADUserCredentials(String sLogin, String sPassword,
                                          String sADConfigName)
                              throws VAIException
    {
        if (getCS().checkADUserCredentials(sLogin, sPassword,
                                           sADConfigName, ei) != null)
        {
            return true;
        }

        // Same rule as checkUserCredentials: 5, 6 and 31 give false, anything else throws.
        switch (cs.getResultCode())
        {
        case 5:
        case 6:
        case 31:
            break;

        default:
            error();
            break;
        }

        return false;
    }

    /**
     * Checks Active Directory admin credentials.
     * @param sLogin The user login.
     * @param sPassword The compliment of the user password.
     * @param sADConfigName AD configuration name.
     * @return true if login succeeded; false if credentials not valid.
     * @throws VAIException in the case of internal error or connection timeout.
     */
    public boolean checkADAdminCredentials(String sLogin, String sPassword,
                                           String sADConfigName)
                              throws VAIException
    {
        if (getCS().checkADAdminCredentials(sLogin, sPassword,
                                            sADConfigName, ei) != null)
        {
            return true;
        }

        // The admin checks also treat code 14 as a plain rejection, whereas the user checks throw
        // on it.
        switch (cs.getResultCode())
        {
        case 5:
        case 6:
        case 31:
        case 14:
            break;

        default:
            error();
            break;
        }

        return false;
    }

    /**
     * Checks credentials of a phoneServer admin.
     * Application credentials are not validated.
     * @param sLogin The admin login.
     * @param sPassword The compliment of the admin password.
     * @return true if login succeeded; false if credentials not valid.
     * @throws VAIException in the case of internal error or connection timeout.
     */
    public boolean checkAdminCredentials(String sLogin, String sPassword)
                              throws VAIException
    {
        // An empty application name and file name mean only the admin login and password are
        // checked, as the doc says.
        return checkAppCredentials(sLogin, sPassword, "", "");
    }

    /**
     * Checks credentials of a phoneServer admin.
     * @param sLogin The admin login name.
     * @param sPassword The compliment of the admin password.
     * @param sAppName The application name.
     * @param sFileName The client certificate file.
     * @return true if login succeeded; false if credentials not valid.
     * @throws VAIException in the case of internal error or connection timeout.
     */
    public boolean checkAppCredentials(String sLogin, String sPassword,
                    String sAppName, String sFileName)
                              throws VAIException
    {
        if (getCS().checkAdminCredentials(sLogin, sPassword, sAppName, sFileName, ei))
            return true;

        // The codes accepted as a rejection match checkADAdminCredentials, including 14.
        switch (cs.getResultCode())
        {
        case 5:
        case 6:
        case 31:
        case 14:
            break;

        default:
            error();
            break;
        }

        return false;
    }

    /** Closes the connection to the server. */
    public void close()
    {
        // Calling this again, or before any open, does nothing. ei and li are kept, so
        // getLicenseInfo still returns the last value read.
        if (cs != null)
        {
            cs.disconnect();
            cs = null;
        }
    }

    /** Starts phoneServer. */
    public void startServer() throws VAIException
    {
        if (!getCS().startServer(ei))
            error();
    }

    /** Stops phoneServer. */
    public void stopServer() throws VAIException
    {
        if (!getCS().stopServer(ei))
            error();
    }

    /** Restarts phoneServer. */
    public void restartServer() throws VAIException
    {
        if (!getCS().restartServer(ei))
            error();
    }

    /** Returns names of backup files. */
    public String[] getBackupFileNames() throws VAIException
    {
        // A null set means failure; error() throws, so toArray() only runs on a real set.
        StringSet ss = getCS().getBackupFileNames(ei);
        if (ss == null)
            error();
        return ss.toArray();
    }

    /** Backs up database and other phoneServer files. */
    public void backup() throws VAIException
    {
        if (!getCS().backup(ei))
            error();
    }

    /** Restores database and other phoneServer files.
     * @param sFileName Name of backup file from which to restore;
     * may be returned by {@link #getBackupFileNames()}.
     */
    public void restore(String sFileName) throws VAIException
    {
        if (!getCS().restore(sFileName, ei))
            error();
    }

    /** Empties the server database. */
    public void emptyDatabase() throws VAIException
    {
        if (!getCS().empty(ei))
            error();
    }

    /** Returns license info about phoneServer. */
    public LicenseInfo getLicenseInfo()
    {
        // li holds the result of the last successful license request, even if a later login step
        // then failed. close() does not clear it, and it is null before the first successful
        // request.
        return li;
    }

    /** Returns the count of names in the database. */
    public int getCountNames(String sSiteName) throws VAIException
    {
        // -1 is the failure value. The site name is resolved first, so "" counts names in the
        // default site.
        int cNames = getCS().getCountNames(resolveSiteName(sSiteName), ei);
        if (cNames == -1)
            error();
        return cNames;
    }

    /** Returns the system properties for phoneServer. */
    public KeyedPropertySet getSystemProperties() throws VAIException
    {
        SystemInfo si = getCS().getSystemInfo(ei);
        if (si == null)
            error();

        // SystemInfo is turned into key/value form by writing it into a VSDataOutputStream backed
        // by a fresh KVSet.
        VSDataOutputStream s = new VSDataOutputStream(new KVSet());
        si.write(s);

        KeyedPropertySet ps = new KeyedPropertySet(this, s.getKVSet());
        // The result is limited to the keys in saKeys, so fields the server sends that are not
        // listed there are not exposed.
        ps.filterKeys(getPropertyKeySet());

        return ps;
    }

    /** Updates the system properties for phoneServer. */
    public void updateSystemProperties(KeyedPropertySet ps) throws VAIException
    {
        // Keys are checked against the update list, not the read list. A set fetched by
        // getSystemProperties can therefore carry keys, such as "Locale", that the update list
        // does not contain. The check runs before anything is sent to the server.
        ps.checkKeys(getPropertyKeySetForUpdate());

        // System properties are written as an update of the entity named "x-system"; a null result
        // means the update failed.
        if (getCS().updateEntity("x-system", ps.getKVSet(), ei) == null)
            error();
    }

    /** Returns description for a server state. */
    public static String getServerStateString(int iServerState)
    {
        return ServerController.getStateString(iServerState);
    }

    /** Creates a certificate for a given set of admin credentials.
     * A certificate is here represented as a string and may be used in {@link #open} or other methods.
     * @param sAdminLogin The phoneServer admin login.
     * @param sAdminPassword Compliment of the phoneServer admin password.
     * @param saAppPasswords Array of application passwords.
     *        Each password is the compliment of one of the available application passwords
     *        for which phoneServer will be able to run.
      *       This value may be null.
     * @param bUserIDPassword true if user ID logins are permitted using the given admin password.
     * @exception VAIException VAI error.
     */
    public static String makeCertificateString(String sAdminLogin, String sAdminPassword,
                                    String[] saAppPasswords, boolean bUserIDPassword)
                              throws VAIException
    {
        // Only fingerprints of the passwords go into the certificate; the login is stored as
        // given.
        String sCertificate = new Certificate(
                                sAdminLogin,
                                PKCrypto.makeFingerPrint(sAdminPassword),
                                makeFingerPrints(saAppPasswords),
                                bUserIDPassword
                                ).toString();

        // A null from toString() is reported as code 30.
        if (sCertificate == null)
            error(30);

        return sCertificate;
    }

    /** Creates a certificate for a given set of admin credentials.
     * A certificate is here represented as a file passed as a file name and may be used in {@link #open} or other methods.
     * @param sFileName The name of the certificate file to write.
     * @param sAdminLogin The phoneServer admin login.
     * @param sAdminPassword Compliment of the phoneServer admin password.
     * @param saAppPasswords Array of application passwords.
     *        Each password is the compliment of one of the available application passwords
     *        for which phoneServer will be able to run.
      *       This value may be null.
     * @param bUserIDPassword true if user ID logins are permitted using the given admin password.
     * @exception VAIException VAI error.
     */
    public static void makeCertificateFile(String sFileName, String sAdminLogin, String sAdminPassword,
                                    String[] saAppPasswords, boolean bUserIDPassword)
                              throws VAIException
    {
        // toFile reports failure by returning false, which is reported as code 30.
        if (!new Certificate(
                    sAdminLogin,
                    PKCrypto.makeFingerPrint(sAdminPassword),
                    makeFingerPrints(saAppPasswords),
                    bUserIDPassword
                ).toFile(sFileName))
            error(30);
    }

    /** Creates an application certificate for a given set of admin credentials.
     * @param sAppName The application name.
     * @param sFileName The name of the certificate file to write.
     * @param sAdminLogin The phoneServer admin login.
     * @param sAdminPassword The compliment of the phoneServer admin password.
     * @param saAppPasswords Array of application passwords.
     *        Each password is the compliment of one of the available application passwords
     *        for which phoneServer will be able to run.
      *       This value may be null.
     * @param bUserIDPassword true if user ID logins are permitted using the given admin password.
     * @exception VAIException VAI error.
     */
    public void makeAppCertificateFile(String sAppName, String sFileName, String sAdminLogin, String sAdminPassword,
                                    String[] saAppPasswords, boolean bUserIDPassword)
                              throws VAIException
    {
        // Unlike the static variants, this needs an open session, because the file is written
        // through cs. getCS() throws code 23 if no session is open.
        Certificate c = new Certificate(
                    sAdminLogin,
                    PKCrypto.makeFingerPrint(sAdminPassword),
                    makeFingerPrints(saAppPasswords),
                    bUserIDPassword
                );

        if (!getCS().writeAppCertificateFile(sAppName, sFileName, c, ei))
            error();
    }

	/**
	 * Returns list of keys for the entire set of system properties.
	 * @return Array of keys.
	 * @see	KeyedPropertySet
	 * @see	#getSystemProperties()
	 */
	public static String[] getPropertyKeys()
	{
		return saKeys;
	}

	/**
	 * Returns list of keys for those system properties that can be modified by {@link #updateSystemProperties}.
	 * @return Array of keys.
	 * @see	KeyedPropertySet
     * @see #getPropertyKeys()
	 * @see #getSystemProperties()
	 * @see #updateSystemProperties(KeyedPropertySet)
	 */
	public static String[] getPropertyKeysForUpdate()
	{
		return saKeysForUpdate;
	}

    /** Returns the version code for VAI. */
    public String getVersion()
    {
        return sVersion;
    }

    // Utilities:

    private static String[] makeFingerPrints(String[] saPasswords)
    {
        // A null array stays null rather than becoming an empty one, and an empty array gives an
        // empty array. Each password is replaced by its fingerprint in the same position.
        if (saPasswords == null)
            return null;
        String[] saFingerPrints = new String[saPasswords.length];
        for (int i = 0; i < saPasswords.length; ++i)
            saFingerPrints[i] = PKCrypto.makeFingerPrint(saPasswords[i]);
        return saFingerPrints;
    }

    /** Returns an Entity object given the entity name.
     * Note that the entity name must be the internal one (for example, "site1\\user1"
     * and not "user1 at Site1").
     */
    Entity getEntityWithInternalName(String sName) throws VAIException
    {
        // Name info is refreshed first so that entities created since the last refresh, such as
        // one just made by createEntity, can be found. An unknown name throws code 24.
        if (!getCS().refreshNameInfo(ei))
            error();

        NameInfo ni = getCS().getNameInfoForEntity(sName);
        if (ni == null)
            error(24);
        return Entity.create(this, ni);
    }

    /** Creates an entity with the given type from the given KVSet.
     * @return The new entity.
     */
    Entity createEntity(int iEntityType, KVSet kvs) throws VAIException
    {
        EntityData ed = getCS().createEntity(iEntityType, kvs, ei);
        if (ed == null)
            error();
        // The new entity is looked up by the name the server returned, which goes through a fresh
        // name info refresh.
        return getEntityWithInternalName(ed.getName());
    }

    /** Updates the entity's data with the contents of the KVSet. */
    void updateEntity(Entity e, KVSet kvs) throws VAIException
    {
        EntityData ed = getCS().updateEntity(e.getInternalName(), kvs, ei);
        if (ed == null)
            error();
        // The entity's NameInfo is replaced with the one cs holds after the update; no
        // refreshNameInfo is done here.
        e.ni = getCS().getNameInfoForEntity(e.getInternalName());
    }

    /** Removes the given entity. */
    void removeEntity(Entity e) throws VAIException
    {
        if (!getCS().removeEntity(e.getInternalName(), ei))
            error();
    }

    /** Returns a copy of the given entity's data in the form of a KVSet. */
    KVSet getEntityKVSet(Entity e) throws VAIException
    {
        EntityData ed = getCS().getEntityData(e.getInternalName(), ei);
        if (ed == null)
            error();

        VSDataOutputStream s = new VSDataOutputStream(new KVSet());
        ed.write(s);

        return s.getKVSet();
    }

    /** Reads data of an application. */
    VSet readApplicationData(String sAppName, String sFileName, String sPropertyPath) throws VAIException
    {
        VSet kvs = getCS().readApplicationData(sAppName, sFileName, sPropertyPath, ei);
        if (kvs == null)
            error();
	    return kvs;
    }

    /** Writes application data. */
    void writeApplicationData(String sAppName, String sFileName, String sPropertyPath, VSet vs) throws VAIException
    {
        if (!getCS().writeApplicationData(sAppName, sFileName, sPropertyPath, vs, ei))
            error();
    }

    /** Returns NameInfo for all user and group entities of the given site. */
    NameInfoSet getUserAndGroupNameInfo(String sSiteName) throws VAIException
    {
        // The site name is resolved first, so "" selects the default site. The other per-site
        // NameInfo lookups below follow the same rule.
        NameInfoSet nis = getCS().getUserAndGroupNameInfo(resolveSiteName(sSiteName), ei);
        if (nis == null)
            error();
        return nis;
    }

    /** Returns UserInfo given the user's login name. */
    UserInfo getUserInfoForUserName(String sUserName) throws VAIException
    {
        UserInfo ui = getCS().getUserInfoForUserName(sUserName, ei);
        if (ui == null)
            error();
        return ui;
    }

    /** Returns NameInfo for all ordinary users of the given site. */
    NameInfoSet getOrdinaryUserNameInfo(String sSiteName) throws VAIException
    {
        NameInfoSet nis = getCS().getOrdinaryUserNameInfo(resolveSiteName(sSiteName), ei);
        if (nis == null)
            error();
        return nis;
    }

    /** Returns NameInfo for all addresses of the given site. */
    NameInfoSet getAddressNameInfo(String sSiteName) throws VAIException
    {
        NameInfoSet nis = getCS().getAddressNameInfo(resolveSiteName(sSiteName), ei);
        if (nis == null)
            error();
        return nis;
    }

    /** Returns NameInfo for all groups of the given site. */
    NameInfoSet getGroupNameInfo(String sSiteName) throws VAIException
    {
        NameInfoSet nis = getCS().getGroupNameInfo(resolveSiteName(sSiteName), ei);
        if (nis == null)
            error();
        return nis;
    }

    /** Returns NameInfo for all locations of the given site. */
    NameInfoSet getLocationNameInfo(String sSiteName) throws VAIException
    {
        NameInfoSet nis = getCS().getLocationNameInfo(resolveSiteName(sSiteName), ei);
        if (nis == null)
            error();
        return nis;
    }

    /** Returns NameInfo for all devices of the given site. */
    NameInfoSet getDeviceNameInfo(String sSiteName) throws VAIException
    {
        NameInfoSet nis = getCS().getDeviceNameInfo(resolveSiteName(sSiteName), ei);
        if (nis == null)
            error();
        return nis;
    }

    /** Returns NameInfo for all sites. */
    NameInfoSet getSiteNameInfo() throws VAIException
    {
        NameInfoSet nis = getCS().getSiteNameInfo(ei);
        if (nis == null)
            error();
        return nis;
    }

    /** Returns UserData for the User with the given login name. */
    UserData getUserDataForLoginName(String sUserID) throws VAIException
    {
        // distinguish between expected and unexpected errors
        UserData ud = getCS().getUserDataForLoginName(sUserID, ei);
        // A null result with code 5 is expected and handed back as null, so callers must test for
        // null. A null with any other code throws.
        if (ud == null && ei.getResultCode() != 5)
            error();
        return ud;
    }

    /** Returns UserData for the User with the given MAC address. */
    UserData getUserDataForMACAddr(String sMACAddr) throws VAIException
    {
        // The MAC address is parsed locally. A string that fromHexString rejects throws code 25
        // before any server call.
        MACAddr ma = MACAddr.fromHexString(sMACAddr);
        if (ma == null)
            error(25);

        // distinguish between expected and unexpected errors
        UserData ud = getCS().getUserDataForMACAddr(ma, ei);
        // As with the login lookup, only code 5 gives a null return; any other null throws.
        if (ud == null && ei.getResultCode() != 5)
            error();
        return ud;
    }

    /** Returns set of groups including the given entity. */
    StringSet getGroupsWithMember(String sMember, boolean bImmediate)
        throws VAIException
    {
        StringSet ssNames = getCS().getGroupsWithMember(sMember, bImmediate, ei);
        if (ssNames == null)
            error();
        return ssNames;
    }

    /** Returns set of members of the given group. */
    StringSet getMembers(String sGroup, boolean bImmediate) throws VAIException
    {
        StringSet ssNames = getCS().getMembers(sGroup, bImmediate, ei);
        if (ssNames == null)
            error();
        return ssNames;
    }

    /** Returns the subgroups of the given group. */
    StringSet getSubgroups(String sGroup, boolean bImmediate) throws VAIException
    {
        StringSet ssNames = getCS().getSubgroups(sGroup, bImmediate, ei);
        if (ssNames == null)
            error();
        return ssNames;
    }

    /** Adds an entity to a group. */
    void addMember(String sGroup, String sMember) throws VAIException
    {
        if (!getCS().addMember(sGroup, sMember, ei))
            error();
    }

    /** Removes an entity from a group. */
    void removeMember(String sGroup, String sMember) throws VAIException
    {
        if (!getCS().removeMember(sGroup, sMember, ei))
            error();
    }

    /** Updates group membership. */
    void updateMembers(String sGroup, StringSet ssMembers) throws VAIException
    {
        if (!getCS().updateMembers(sGroup, ssMembers, ei))
            error();
    }

	/** Returns the chat users for the given chatroom. */
	StringSet getChatRoomUsers(String sGroup) throws VAIException
	{
		StringSet ssNames = getCS().getChatRoomUsers(sGroup, ei);
		if (ssNames == null)
			error();
		return ssNames;
	}

	/** Updates chat users. */
	void updateChatRoomUsers(String sGroup, StringSet ssUsers) throws VAIException
	{
        if (!getCS().updateChatRoomUsers(sGroup, ssUsers, ei))
            error();
	}

    /** Returns set of groups having the given entity as a manager. */
    StringSet getGroupsWithManager(String sUser) throws VAIException
    {
        StringSet ssNames = getCS().getGroupsWithManager(sUser, ei);
        if (ssNames == null)
            error();
        return ssNames;
    }

    /** Returns all known departments. */
    StringSet getDepartments() throws VAIException
    {
        StringSet ssNames = getCS().getDepartments(ei);
        if (ssNames == null)
            error();
        return ssNames;
    }

    /** Changes all references from one site to another. */
    void changeSite(String sSiteOld, String sSiteNew) throws VAIException
    {
        // Only the new site is resolved. sSiteOld goes to the server unchanged, so it must already
        // be the internal site name.
        if (!getCS().changeSite(sSiteOld, resolveSiteName(sSiteNew), ei))
            error();
    }

    /** Changes references from one site to another for only selected entities. */
    void changeSiteSelected(StringSet ssNames, String sSite) throws VAIException
    {
        // Only the target site is resolved; ssNames is passed unchanged.
        if (!getCS().changeSiteSelected(ssNames, resolveSiteName(sSite), ei))
            error();
    }

    /** Returns NameInfo for an entity given the user name. */
    NameInfo getNameInfoForEntity(String sName) throws VAIException
    {
        // No null check is made here, unlike getEntityWithInternalName, which turns a null from
        // the same call into code 24. Callers of this method must test for null themselves.
        return getCS().getNameInfoForEntity(sName);
    }

    /** Returns the permissions of a user. */
    long getUserPermissions(String sUser) throws VAIException
    {
        // -1 is the failure value returned by getUserPermissions.
        long iPermissions = getCS().getUserPermissions(sUser, ei);
        if (iPermissions == -1)
            error();
        return iPermissions;
    }

    /** Returns devices with the given serial number. */
    StringSet getDevicesWithSerialNo(String sSerialNo) throws VAIException
    {
        StringSet ssNames = getCS().getDevicesWithSerialNo(sSerialNo, ei);
        if (ssNames == null)
            error();
        return ssNames;
    }

    /** Returns devices with the given label. */
    StringSet getDevicesWithLabel(String sLabel) throws VAIException
    {
        StringSet ssNames = getCS().getDevicesWithLabel(sLabel, ei);
        if (ssNames == null)
            error();
        return ssNames;
    }

    /** Returns devices with the given owner. */
    StringSet getDevicesWithOwner(String sOwnerGroup, String sSite) throws VAIException
    {
        // The owner group is passed as given; only the site is resolved, so "" means the default
        // site.
        StringSet ssNames = getCS().getDevicesWithOwner(sOwnerGroup, resolveSiteName(sSite), ei);
        if (ssNames == null)
            error();
        return ssNames;
    }

    /** Adds a device status choice to the server's list. */
    void addDeviceStatusChoice(String sStatus, String sDescription) throws VAIException
    {
        if (!getCS().addDeviceStatusChoice(sStatus, sDescription, ei))
            error();
    }

    /** Removes a device status choice from the server's list.
     * @param sReplaceStatus The status used as a replacement for ones updated by this operation  */
    void removeDeviceStatusChoice(String sStatus, String sReplaceStatus) throws VAIException
    {
        if (!getCS().removeDeviceStatusChoice(sStatus, sReplaceStatus, ei))
            error();
    }

    /** Renames a given device status choice. */
    void renameDeviceStatusChoice(String sStatusOld, String sStatusNew, String sDescriptionNew) throws VAIException
    {
        if (!getCS().renameDeviceStatusChoice(sStatusOld, sStatusNew, sDescriptionNew, ei))
            error();
    }

    /** Sends a short text message to a set of names. */
    void sendTextMessage(String sFrom, StringSet ssTo, String sSubject, String sText) throws VAIException
    {
        if (!getCS().sendTextMessage(sFrom, ssTo, sSubject, sText, false, ei))
            error();
    }

    /** Sets up a third-party call. */
    void setupThirdPartyCall(ThirdPartyCallInfo ci) throws VAIException
    {
        if (!getCS().setupThirdPartyCall(ci, ei))
            error();
    }

    /** Returns information about which user is at which badge or desktop. */
    BadgeStatusSet getBadgeStatusSet() throws VAIException
    {
        BadgeStatusSet bss = getCS().getBadgeStatusSet(ei);
        if (bss == null)
            error();
        return bss;
    }

    /** Returns information about which user is at which badge or desktop
      * including only selected users. */
    public BadgeStatusSet getBadgeStatusSet(StringSet ssUserNames) throws VAIException
    {
        BadgeStatusSet bss = getCS().getBadgeStatusSet(ssUserNames, ei);
        if (bss == null)
            error();
        return bss;
    }

    /** Obtains a list of cost centers for a given user. */
    StringSet getCostCentersForUser(String sUser) throws VAIException
    {
        StringSet ss = getCS().getCostCentersForUser(sUser, ei);
        if (ss == null)
            error();
        return ss;
    }

    /** Returns the site of another PBX that is shared with the given site. */
    String getPBXSite(String sSite) throws VAIException
    {
        // sSite is passed as given, without resolveSiteName, so it must already be the internal
        // name.
        String sPBXSite = getCS().getPBXSite(sSite, ei);
        if (sPBXSite == null)
            error();
        return sPBXSite;
    }

    /** Asks the server to interpret an utterance. */
    void recognizeUtterance(SRTParms srp) throws VAIException
    {
        if (!getCS().recognizeUtterance(srp, ei))
            error();
    }

    /** Asks the server to load a set of counts. */
    void loadCallCounts(CallCountSet ccs) throws VAIException
    {
        if (!getCS().loadCallCounts(ccs, ei))
            error();
    }

    /** Asks the server for call counts. */
    CallCountSet getCallCounts(String sSite) throws VAIException
    {
        // sSite is passed as given, without resolveSiteName.
        CallCountSet ccs = getCS().getCallCounts(sSite, ei);
        if (ccs == null)
            error();
        return ccs;
    }

    /** Sets the SRT file result listener. */
    void setSRTResultListener(ConsoleStream.SRTResultListener srl) throws VAIException
    {
        // No server round trip is made here; the listener is handed straight to cs. It still needs
        // an open session because of getCS().
        getCS().setSRTResultListener(srl);
    }

    /** Asks the server to send an application license. */
    void getAppLicense(String sUserName, String sAppID) throws VAIException
    {
        if (!getCS().getAppLicense(sUserName, sAppID, ei))
            error();
    }

    // Device activity:

    /** Uploads badge logs for the given device. */
    void uploadBadgeLogs(MACAddr ma) throws VAIException
    {
        if (!getCS().uploadBadgeLogs(ma, ei))
            error();
    }

    /** Converts a site name into the name which it represents
      * uniquely within this database. */
    String resolveSiteName(String sSiteName) throws VAIException
    {
        // An empty name stands for the server's default site and is passed on as "" without a
        // lookup; any other name is mapped through Site.getSiteWithName. A null name throws
        // NullPointerException from equals().
        return sSiteName.equals("") // blank site name means default site
                                    // on the server
            ? ""
            : Site.getSiteWithName(this, sSiteName).getInternalName();
    }

    // Other internal stuff:

    //returns all keys
    StringSet getPropertyKeySet()
    {
        return ssKeys;
    }

    //only mutable keys
    StringSet getPropertyKeySetForUpdate()
    {
        return ssKeysForUpdate;
    }

    static boolean isEncryptedKey(String sKey)
    {
        return ssEncryptedKeys.contains(sKey);
    }

    static boolean isFingerPrintKey(String sKey)
    {
        return ssFingerPrintKeys.contains(sKey);
    }

    static boolean isRequiredFingerPrintKey(String sKey)
    {
        return ssRequiredFingerPrintKeys.contains(sKey);
    }

    static boolean isPhoneFingerPrintKey(String sKey)
    {
        return ssPhoneFingerPrintKeys.contains(sKey);
    }


    // Error handling:

    /** Throws a VAIException that's a replacement for the DLException but carries the DL's error code.
      * This VAIException is the kind thrown by all VAI functions. */
    void error(DLException e) throws VAIException
    {
        // Keeps the DL result code, so callers only ever see VAIException.
        error(e.getMessage(), e.getResultCode());
    }

    /** Throws a VAIException based on the value of ei.getResultCode() at the time.
      * This VAIException is the kind thrown by all VAI functions. */
    void error() throws VAIException
    {
        // Reads ei at the moment of the call, so it must come straight after the failing cs call.
        // Any cs call in between that is handed ei would replace the code being reported.
        error(ei.getErrorMessage(), ei.getResultCode());
    }

    /** Throws a VAIException for a VAI-supplied error code. */
    static void error(int iResultCode) throws VAIException
    {
        // The message is looked up from ControlStream for this code, so VAI-raised codes get the
        // same text as server-raised ones.
        error(ControlStream.getErrorMessage(iResultCode), iResultCode);
    }

    /** Throws a VAIException with a VAI-supplied error code.
      * This version also lets you set the error message, which is returned
      * by {@link VAIException#getMessage}. */
    static void error(String sMessage, int iResultCode) throws VAIException
    {
        // Every error overload ends here and always throws, so nothing after an error call in a
        // failing branch runs. For example, ss.toArray() in getBackupFileNames is only reached
        // with a non-null set.
        throw new VAIException(sMessage, iResultCode);
    }

    /**
     * Reports failure from its own ErrorInfo rather than the session's ei.
     */
    public void setLoginName(String loginName) throws VAIException {
        // This local ErrorInfo shadows the field, so the call leaves the session's ei untouched.
        // That is also why the message and code are passed explicitly: error() with no arguments
        // would read the field instead.
        ErrorInfo ei = new ErrorInfo();
        if (!this.getCS().setLoginName(loginName, ei))
            error(ei.getErrorMessage(), ei.getResultCode());
    }


    // Data:

    private static final String[] saKeys =
    {
        "Product Major Version",
        "Product Minor Version",
        "Product Revision",
        "Time Last Update",
        "Self Register",
        "Badge Log In",
        "Voice Prints Enabled",
        "Auto Record Voice Prints",
        "Dictation Enabled",
        "Block all VMI Messages in DND",
        "Block non-urgent VMI Messages in DND",
        "VMP Enabled",
        "Company",
        "Days To Keep Messages",
        "Time To Sweep",
        "Locale",

        "Override Info",
            "OverrideInfo.Verbal Call Announcement",
            "OverrideInfo.Verbal Genie Greeting",
            "OverrideInfo.Tonal Genie Greeting",
            "OverrideInfo.Auto Answer",
            "OverrideInfo.Auto Who Called",
            "OverrideInfo.Out Of Range Alert",
            "OverrideInfo.Low Battery Alert",
            "OverrideInfo.Auto Logout",
            "OverrideInfo.AP Tour",
            "OverrideInfo.VMessage Alert",
            "OverrideInfo.TMessage Alert",
            "OverrideInfo.Disable Alerts In DND",
            "OverrideInfo.Play Older Messages First",
            "OverrideInfo.Timestamp Played Messages",
            "OverrideInfo.Fast Call Setup",
            "OverrideInfo.VMessage Reminder",
            "OverrideInfo.TMessage Reminder",
            "OverrideInfo.DND Reminder",
            "OverrideInfo.Enable Pages",
            "OverrideInfo.Announce Through Speaker",
            "OverrideInfo.Press Button To Accept Call",
            "OverrideInfo.Announce Group Calls",
            "OverrideInfo.Block Voice Messages",
            "OverrideInfo.Enable Genie Access From Phone",
            "OverrideInfo.Ring Tone",
            "OverrideInfo.Genie Persona",
            "OverrideInfo.Override Opt Verbal Call Announcement",
            "OverrideInfo.Override Opt Verbal Genie Greeting",
            "OverrideInfo.Override Opt Tonal Genie Greeting",
            "OverrideInfo.Override Opt Auto Answer",
            "OverrideInfo.Override Opt Auto Who Called",
            "OverrideInfo.Override Opt Out Of Range Alert",
            "OverrideInfo.Override Opt Low Battery Alert",
            "OverrideInfo.Override Opt Auto Logout",
            "OverrideInfo.Override Opt AP Tour",
            "OverrideInfo.Override Opt VMessage Alert",
            "OverrideInfo.Override Opt TMessage Alert",
            "OverrideInfo.Override Opt Disable Alerts In DND",
            "OverrideInfo.Override Opt Play Older Messages First",
            "OverrideInfo.Override Opt Timestamp Played Messages",
            "OverrideInfo.Override Opt Fast Call Setup",
            "OverrideInfo.Override Opt VMessage Reminder",
            "OverrideInfo.Override Opt TMessage Reminder",
            "OverrideInfo.Override Opt DND Reminder",
            "OverrideInfo.Override Opt Enable Pages",
            "OverrideInfo.Override Opt Announce Through Speaker",
            "OverrideInfo.Override Opt Block Voice Messages",
            "OverrideInfo.Override Opt Enable Genie Access From Phone",
            "OverrideInfo.Override Opt Ring Tone",
            "OverrideInfo.Override Opt Genie Persona",
        "Mail Info",
            "Mail Info.Server Type",
            "Mail Info.Host",
            "Mail Info.User Name",
            "Mail Info.SMTP Host",
            "Mail Info.SMTP User Name",
            "Mail Info.SMTP Password",
            "Mail Info.SMTP Authentication",
            "Mail Info.Mail Check Interval",
            "Mail Info.Default Recipient",
            "Mail Info.Domain Name",
        "Backup Info",
            "Backup Info.Auto Backup Enabled",
            "Backup Info.Auto Backup Frequency",
            "Backup Info.Auto Backup Time",
            "Backup Info.Max Backup Files",
        "Logging Info",
            "LoggingInfo.Auto Mail Enabled",
            "LoggingInfo.Auto Mail Only On Restart",
            "LoggingInfo.Auto Mail Recipient 1",
            "LoggingInfo.Auto Mail Recipient 2",
        "Department Info",
            "Department Info.Rec First Name and Department",
            "Department Info.Rec Full Name and Department",
        "Freq Dept Info",
            "Freq Dept Info.Frequent Dept Preference Enabled",
            "Freq Dept Info.Frequent Dept Adaptation Enabled",
        "Cluster Info",
            "Cluster Info.Cluster Enabled",
            "Cluster Info.Cluster Members",
                "Cluster Info.Cluster Members.*",
                    "Cluster Info.Cluster Members.*.Host",
                    "Cluster Info.Cluster Members.*.Description",
                    "Cluster Info.Cluster Members.*.ExternalHost",
        "Report Server Info",
            "Report Server Info.Report Server IP Address",
        "Device Info",
            "Device Info.Status Choices",
                "Device Info.Status Choices.*",
        "Auto Logout Info",
            "Auto Logout Info.Auto Logout Enabled",
            "Auto Logout Info.Auto Logout Period",
        "Application Info",
            "Application Info.Application Server IP Address",
        "Default User",
            "Default User.Verbal Call Announcement",
            "Default User.Verbal Genie Greeting",
            "Default User.Tonal Genie Greeting",
            "Default User.Auto Answer",
            "Default User.Auto Who Called",
            "Default User.Out Of Range Alert",
            "Default User.Low Battery Alert",
            "Default User.Auto Logout",
            "Default User.VMessage Alert",
            "Default User.TMessage Alert",
            "Default User.Disable Alerts In DND",
            "Default User.Play Older Messages First",
            "Default User.Timestamp Played Messages",
            "Default User.Fast Call Setup",
            "Default User.VMessage Reminder",
            "Default User.TMessage Reminder",
            "Default User.DND Reminder",
            "Default User.Enable Pages",
            "Default User.Announce Through Speaker",
            "Default User.Block Voice Messages",
            "Default User.Enable Genie Access From Phone",
            "Default User.Ring Tone",
            "Default User.Genie Persona",
        "Default Site",
            "Default Site.Telephony Info",
                "Default Site.Telephony Info.Telephony Enabled",
                "Default Site.Telephony Info.Telephony Interface Type",
                "Default Site.Telephony Info.Telephony # of Lines",
                "Default Site.Telephony Info.Telephony Protocol",
                "Default Site.Telephony Info.Telephony ISDN Protocol",
                "Default Site.Telephony Info.Telephony Framing",
                "Default Site.Telephony Info.Telephony Line Code",
                "Default Site.Telephony Info.Area Code",
                "Default Site.Telephony Info.Local Access",
                "Default Site.Telephony Info.Long Distance Access",
                "Default Site.Telephony Info.System Phone Number",
                "Default Site.Telephony Info.User Access Phone Number",
                "Default Site.Telephony Info.Voice Mail Access",
                "Default Site.Telephony Info.Seven Digit Dialing",
                "Default Site.Telephony Info.PIN Setup",
                "Default Site.Telephony Info.Default PIN",
                "Default Site.Telephony Info.Telephony Extension Length",
                "Default Site.Telephony Info.Access Code Info",
                    "Default Site.Telephony Info.Access Code Info.*",
                        "Default Site.Telephony Info.Access Code Info.*.Number Range",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.Area Code",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.Match Type",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.Starts With",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.From",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.To",
                        "Default Site.Telephony Info.Access Code Info.*.Access Code",
                "Default Site.Telephony Info.Toll Info",
                    "Default Site.Telephony Info.Toll Info.*",
                        "Default Site.Telephony Info.Toll Info.*.Number Range",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.Area Code",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.Match Type",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.Starts With",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.From",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.To",
                        "Default Site.Telephony Info.Toll Info.*.Toll Free",
                "Default Site.Telephony Info.Paging Info",
                    "Default Site.Telephony Info.Paging Info.Pager Number Length",
                    "Default Site.Telephony Info.Paging Info.Outside Page Setup",
                    "Default Site.Telephony Info.Paging Info.Inside Page Setup",
                    "Default Site.Telephony Info.Paging Info.Outside Page Setup for DialIn",
                    "Default Site.Telephony Info.Paging Info.Inside Page Setup for DialIn",
                "Default Site.Telephony Info.DID Info",
                    "Default Site.Telephony Info.DID Info.*",
                        "Default Site.Telephony Info.DID Info.*.Number Range",
                            "Default Site.Telephony Info.DID Info.*.Number Range.Prefix",
                            "Default Site.Telephony Info.DID Info.*.Number Range.Match Type",
                            "Default Site.Telephony Info.DID Info.*.Number Range.Starts With",
                            "Default Site.Telephony Info.DID Info.*.Number Range.From",
                            "Default Site.Telephony Info.DID Info.*.Number Range.To",
                        "Default Site.Telephony Info.DID Info.*.Prefix",
                "Default Site.Telephony Info.Dynamic Phone Info",
                    "Default Site.Telephony Info.Dynamic Phone Info.Enabled",
                    "Default Site.Telephony Info.Dynamic Phone Info.First",
                    "Default Site.Telephony Info.Dynamic Phone Info.Last",
                    "Default Site.Telephony Info.Dynamic Phone Info.Last Allocated",
                    "Default Site.Telephony Info.Dynamic Phone Info.Lifetime",
                    "Default Site.Telephony Info.Dynamic Phone Info.Hours",
                "Default Site.Telephony Info.Shared Server Info",
                    "Default Site.Telephony Info.Shared Server Info.*",
                        "Default Site.Telephony Info.Shared Server Info.*.Site",
                        "Default Site.Telephony Info.Shared Server Info.*.System Phone Number",
                        "Default Site.Telephony Info.Shared Server Info.*.First Reserved Line No",
                        "Default Site.Telephony Info.Shared Server Info.*.Reserved Line Count",
                        "Default Site.Telephony Info.Shared Server Info.*.Extension Prefix",
                "Default Site.Telephony Info.Call Signaling Addr",
        "Active Directory Info",
            "Active Directory Info.AD Configurations",
                "Active Directory Info.AD Configurations.*",
                    "Active Directory Info.AD Configurations.*.Name",
                    "Active Directory Info.AD Configurations.*.Server Addresses",
                    "Active Directory Info.AD Configurations.*.Port",
                    "Active Directory Info.AD Configurations.*.SSL",
                    "Active Directory Info.AD Configurations.*.Domain",
                    "Active Directory Info.AD Configurations.*.Search Context",
                    "Active Directory Info.AD Configurations.*.AD Admin Username",
                    "Active Directory Info.AD Configurations.*.Login Map Field",
                    "Active Directory Info.AD Configurations.*.Enabled",
    };

    /**
     * Static fields initialise in textual order, so this line must stay below saKeys; placed above
     * it, the StringSet would be built from a null array. The same holds for every set built from
     * an array below.
     */
    private static final StringSet ssKeys = new StringSet(saKeys);

    /**
     * This is not a subset of saKeys, and both lists must be kept in step by hand. Write-only keys
     * appear only here, such as "Admin Password", "Mail Info.Password", "Default User.Password",
     * "Default User.Phone Password" and the AD admin password. Read-only keys appear only in
     * saKeys, such as the product version entries, "Time Last Update", "Locale", "Cluster
     * Members.*.ExternalHost", the device status choices and "Dynamic Phone Info.Last Allocated".
     * A group's own entry and its children's prefix are separate strings that need not match, as
     * with "Override Info" and "OverrideInfo.", so copy each string exactly.
     */
    private static final String[] saKeysForUpdate =
    {
        "Self Register",
        "Badge Log In",
        "Voice Prints Enabled",
        "Auto Record Voice Prints",
        "Dictation Enabled",
        "Block all VMI Messages in DND",
        "Block non-urgent VMI Messages in DND",
        "VMP Enabled",
        "Company",
        "Admin Password",
        "Days To Keep Messages",
        "Time To Sweep",

        "Override Info",
            "OverrideInfo.Verbal Call Announcement",
            "OverrideInfo.Verbal Genie Greeting",
            "OverrideInfo.Tonal Genie Greeting",
            "OverrideInfo.Auto Answer",
            "OverrideInfo.Auto Who Called",
            "OverrideInfo.Out Of Range Alert",
            "OverrideInfo.Low Battery Alert",
            "OverrideInfo.Auto Logout",
            "OverrideInfo.AP Tour",
            "OverrideInfo.Lost Badge Finder",
            "OverrideInfo.VMessage Alert",
            "OverrideInfo.TMessage Alert",
            "OverrideInfo.Disable Alerts In DND",
            "OverrideInfo.Play Older Messages First",
            "OverrideInfo.Timestamp Played Messages",
            "OverrideInfo.Fast Call Setup",
            "OverrideInfo.VMessage Reminder",
            "OverrideInfo.TMessage Reminder",
            "OverrideInfo.DND Reminder",
            "OverrideInfo.Enable Pages",
            "OverrideInfo.Announce Through Speaker",
            "OverrideInfo.Press Button To Accept Call",
            "OverrideInfo.Announce Group Calls",
            "OverrideInfo.Block Voice Messages",
            "OverrideInfo.Enable Genie Access From Phone",
            "OverrideInfo.Ring Tone",
            "OverrideInfo.Genie Persona",
            "OverrideInfo.Override Opt Verbal Call Announcement",
            "OverrideInfo.Override Opt Verbal Genie Greeting",
            "OverrideInfo.Override Opt Tonal Genie Greeting",
            "OverrideInfo.Override Opt Auto Answer",
            "OverrideInfo.Override Opt Auto Who Called",
            "OverrideInfo.Override Opt Out Of Range Alert",
            "OverrideInfo.Override Opt Low Battery Alert",
            "OverrideInfo.Override Opt Auto Logout",
            "OverrideInfo.Override Opt AP Tour",
            "OverrideInfo.Override Opt Lost Badge Finder",
            "OverrideInfo.Override Opt VMessage Alert",
            "OverrideInfo.Override Opt TMessage Alert",
            "OverrideInfo.Override Opt Disable Alerts In DND",
            "OverrideInfo.Override Opt Play Older Messages First",
            "OverrideInfo.Override Opt Timestamp Played Messages",
            "OverrideInfo.Override Opt Fast Call Setup",
            "OverrideInfo.Override Opt VMessage Reminder",
            "OverrideInfo.Override Opt TMessage Reminder",
            "OverrideInfo.Override Opt DND Reminder",
            "OverrideInfo.Override Opt Enable Pages",
            "OverrideInfo.Override Opt Announce Through Speaker",
            "OverrideInfo.Override Opt Press Button To Accept Call",
            "OverrideInfo.Override Opt Announce Group Calls",
            "OverrideInfo.Override Opt Block Voice Messages",
            "OverrideInfo.Override Opt Enable Genie Access From Phone",
            "OverrideInfo.Override Opt Ring Tone",
            "OverrideInfo.Override Opt Genie Persona",
        "Mail Info",
            "Mail Info.Server Type",
            "Mail Info.Host",
            "Mail Info.User Name",
            "Mail Info.Password",
            "Mail Info.SMTP Host",
            "Mail Info.SMTP User Name",
            "Mail Info.SMTP Password",
            "Mail Info.SMTP Authentication",
            "Mail Info.Mail Check Interval",
            "Mail Info.Default Recipient",
            "Mail Info.Domain Name",
        "Backup Info",
            "Backup Info.Auto Backup Enabled",
            "Backup Info.Auto Backup Frequency",
            "Backup Info.Auto Backup Time",
            "Backup Info.Max Backup Files",
        "Logging Info",
            "LoggingInfo.Auto Mail Enabled",
            "LoggingInfo.Auto Mail Only On Restart",
            "LoggingInfo.Auto Mail Recipient 1",
            "LoggingInfo.Auto Mail Recipient 2",
        "Department Info",
            "Department Info.Rec First Name and Department",
            "Department Info.Rec Full Name and Department",
        "Freq Dept Info",
            "Freq Dept Info.Frequent Dept Preference Enabled",
            "Freq Dept Info.Frequent Dept Adaptation Enabled",
        "Cluster Info",
            "Cluster Info.Cluster Enabled",
            "Cluster Info.Cluster Members",
                "Cluster Info.Cluster Members.*",
                    "Cluster Info.Cluster Members.*.Host",
                    "Cluster Info.Cluster Members.*.Description",
        "Report Server Info",
            "Report Server Info.Report Server IP Address",
        "Device Info",
        "Auto Logout Info",
            "Auto Logout Info.Auto Logout Enabled",
            "Auto Logout Info.Auto Logout Period",
        "Application Info",
            "Application Info.Application Server IP Address",
        "Default User",
            "Default User.Password",
            "Default User.Phone Password",
            "Default User.Verbal Call Announcement",
            "Default User.Verbal Genie Greeting",
            "Default User.Tonal Genie Greeting",
            "Default User.Auto Answer",
            "Default User.Auto Who Called",
            "Default User.Out Of Range Alert",
            "Default User.Low Battery Alert",
            "Default User.Auto Logout",
            "Default User.VMessage Alert",
            "Default User.TMessage Alert",
            "Default User.Disable Alerts In DND",
            "Default User.Play Older Messages First",
            "Default User.Timestamp Played Messages",
            "Default User.Fast Call Setup",
            "Default User.VMessage Reminder",
            "Default User.TMessage Reminder",
            "Default User.DND Reminder",
            "Default User.Enable Pages",
            "Default User.Announce Through Speaker",
            "Default User.Ring Tone",
            "Default User.Genie Persona",
        "Default Site",
            "Default Site.Telephony Info",
                "Default Site.Telephony Info.Telephony Enabled",
                "Default Site.Telephony Info.Telephony Interface Type",
                "Default Site.Telephony Info.Telephony # of Lines",
                "Default Site.Telephony Info.Telephony Protocol",
                "Default Site.Telephony Info.Telephony ISDN Protocol",
                "Default Site.Telephony Info.Telephony Framing",
                "Default Site.Telephony Info.Telephony Line Code",
                "Default Site.Telephony Info.Area Code",
                "Default Site.Telephony Info.Local Access",
                "Default Site.Telephony Info.Long Distance Access",
                "Default Site.Telephony Info.System Phone Number",
                "Default Site.Telephony Info.User Access Phone Number",
                "Default Site.Telephony Info.Voice Mail Access",
                "Default Site.Telephony Info.Seven Digit Dialing",
                "Default Site.Telephony Info.PIN Setup",
                "Default Site.Telephony Info.Default PIN",
                "Default Site.Telephony Info.Telephony Extension Length",
                "Default Site.Telephony Info.Access Code Info",
                    "Default Site.Telephony Info.Access Code Info.*",
                        "Default Site.Telephony Info.Access Code Info.*.Number Range",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.Area Code",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.Match Type",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.Starts With",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.From",
                            "Default Site.Telephony Info.Access Code Info.*.Number Range.To",
                        "Default Site.Telephony Info.Access Code Info.*.Access Code",
                "Default Site.Telephony Info.Toll Info",
                    "Default Site.Telephony Info.Toll Info.*",
                        "Default Site.Telephony Info.Toll Info.*.Number Range",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.Area Code",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.Match Type",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.Starts With",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.From",
                            "Default Site.Telephony Info.Toll Info.*.Number Range.To",
                        "Default Site.Telephony Info.Toll Info.*.Toll Free",
                "Default Site.Telephony Info.Paging Info",
                    "Default Site.Telephony Info.Paging Info.Pager Number Length",
                    "Default Site.Telephony Info.Paging Info.Outside Page Setup",
                    "Default Site.Telephony Info.Paging Info.Inside Page Setup",
                    "Default Site.Telephony Info.Paging Info.Outside Page Setup for DialIn",
                    "Default Site.Telephony Info.Paging Info.Inside Page Setup for DialIn",
                "Default Site.Telephony Info.DID Info",
                    "Default Site.Telephony Info.DID Info.*",
                        "Default Site.Telephony Info.DID Info.*.Number Range",
                            "Default Site.Telephony Info.DID Info.*.Number Range.Prefix",
                            "Default Site.Telephony Info.DID Info.*.Number Range.Match Type",
                            "Default Site.Telephony Info.DID Info.*.Number Range.Starts With",
                            "Default Site.Telephony Info.DID Info.*.Number Range.From",
                            "Default Site.Telephony Info.DID Info.*.Number Range.To",
                        "Default Site.Telephony Info.DID Info.*.Prefix",
                "Default Site.Telephony Info.Dynamic Phone Info",
                    "Default Site.Telephony Info.Dynamic Phone Info.Enabled",
                    "Default Site.Telephony Info.Dynamic Phone Info.First",
                    "Default Site.Telephony Info.Dynamic Phone Info.Last",
                    "Default Site.Telephony Info.Dynamic Phone Info.Lifetime",
                    "Default Site.Telephony Info.Dynamic Phone Info.Hours",
                "Default Site.Telephony Info.Shared Server Info",
                    "Default Site.Telephony Info.Shared Server Info.*",
                        "Default Site.Telephony Info.Shared Server Info.*.Site",
                        "Default Site.Telephony Info.Shared Server Info.*.System Phone Number",
                        "Default Site.Telephony Info.Shared Server Info.*.First Reserved Line No",
                        "Default Site.Telephony Info.Shared Server Info.*.Reserved Line Count",
                        "Default Site.Telephony Info.Shared Server Info.*.Extension Prefix",
                "Default Site.Telephony Info.Call Signaling Addr",
        "Active Directory Info",
            "Active Directory Info.AD Configurations",
                "Active Directory Info.AD Configurations.*",
                    "Active Directory Info.AD Configurations.*.Name",
                    "Active Directory Info.AD Configurations.*.Server Addresses",
                    "Active Directory Info.AD Configurations.*.Port",
                    "Active Directory Info.AD Configurations.*.SSL",
                    "Active Directory Info.AD Configurations.*.Domain",
                    "Active Directory Info.AD Configurations.*.Search Context",
                    "Active Directory Info.AD Configurations.*.AD Admin Username",
                    "Active Directory Info.AD Configurations.*.AD Admin Password",
                    "Active Directory Info.AD Configurations.*.Login Map Field",
                    "Active Directory Info.AD Configurations.*.Enabled",
    };

    /**
     * This set is what updateSystemProperties checks keys against.
     */
    private static final StringSet ssKeysForUpdate = new StringSet(saKeysForUpdate);

    //keys of mutable string properties that hold encrypted strings:
    private static final String[] saEncryptedKeys =
    {
        "SMTP Password",
        "AD Admin Password",
    };

    /**
     * The encrypted, fingerprint and phone fingerprint sets hold bare final names such as "SMTP
     * Password", not dotted paths like "Mail Info.SMTP Password".
     */
    private static final StringSet ssEncryptedKeys = new StringSet(saEncryptedKeys);

    //keys that hold coded (for integrity) strings
    private static final String[] saFingerPrintKeys =
    {
        "Admin Password",
        "Password",
    };

    private static final StringSet ssFingerPrintKeys = new StringSet(saFingerPrintKeys);

    //keys that hold required (mandatory) coded (for integrity) strings
    private static final String[] saRequiredFingerPrintKeys =
    {
        "Admin Password",
    };

    /**
     * Every required fingerprint key is also listed in saFingerPrintKeys; keep the two lists in
     * step when adding one.
     */
    private static final StringSet ssRequiredFingerPrintKeys = new StringSet(saRequiredFingerPrintKeys);

    //keys that hold coded (for integrity) phone strings
    private static final String[] saPhoneFingerPrintKeys =
    {
        "Phone Password",
    };

    /**
     * "Phone Password" is kept apart from the plain fingerprint keys, so isPhoneFingerPrintKey and
     * isFingerPrintKey answer differently for it.
     */
    private static final StringSet ssPhoneFingerPrintKeys = new StringSet(saPhoneFingerPrintKeys);
}
